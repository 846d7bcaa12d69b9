/*
 * A call site extended with a remote key that takes part in equality, hashing and its remote
 * string. fromRemoteString parses the "R1:" form back into id, remote key and method id, returning
 * null for malformed input instead of throwing.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.CallSite;

/**
 * A CallSite that additionally carries a remote key.
 * @see com.zendeno.agent.probe.CallSite
 */
public class RemoteCallSite extends CallSite
{
  private final long remoteKey;

  public RemoteCallSite(CallSite callSite, long remoteKey)
  {
    super(callSite);
    this.remoteKey = remoteKey;
  }

  public RemoteCallSite(int id, long remoteKey)
  {
    super(id);
    this.remoteKey = remoteKey;
  }

  public long getRemoteKey()
  {
    return remoteKey;
  }

  public String toString()
  {
    // Encoding comes from the inherited getRemoteString; fromRemoteString reads back only id,
    // remote key and method id, not the type.
    return getRemoteString(getId(), remoteKey, getMethodId(), getType());
  }

  /**
   * Same as getRemoteString, but without the method info associated with the callpath.
   */
  public String getBaseRemoteString()
  {
    return getRemoteString(getId(), remoteKey, 0, 0);
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    if (!super.equals(o))
      return false;

    RemoteCallSite that = (RemoteCallSite)o;

    if (remoteKey != that.remoteKey)
      return false;

    return true;
  }

  public int hashCode()
  {
    int result = super.hashCode();
    // Folds the 64-bit key into 32 bits by XOR of its halves.
    result = 31 * result + (int)(remoteKey ^ (remoteKey >>> 32));
    return result;
  }

  static public RemoteCallSite fromRemoteString(String remoteString)
  {
    try
    {
      if (remoteString == null || !remoteString.startsWith("R1:"))
        return null;
      // from starts at the prefix's colon (index 2), so each field lies between from + 1 and the
      // next colon.
      int from = "R1:".length() - 1;
      int colon = remoteString.indexOf(':', from + 1);
      if (colon <= -1)
        return null;
      // Fields are base 36; e.g. "R1:z:10:5:" gives id 35, remote key 36 and method id 5, and the
      // colon after the method id is required while text after it is ignored.
      int id = Integer.parseInt(remoteString.substring(from + 1, colon), 36);
      from = colon;
      colon = remoteString.indexOf(':', from + 1);
      if (colon <= -1)
        return null;
      long remoteKey = Long.parseLong(remoteString.substring(from + 1, colon), 36);
      from = colon;
      colon = remoteString.indexOf(':', from + 1);
      if (colon <= -1)
        return null;
      long methodId = Long.parseLong(remoteString.substring(from + 1, colon), 36);
      RemoteCallSite remoteCallSite = new RemoteCallSite(id, remoteKey);
      remoteCallSite.setMethodId(methodId);
      return remoteCallSite;
    } catch (Throwable t)
    {
      return null;
    }
  }

}
