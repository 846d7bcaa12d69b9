/*
 * Identifies a method by class name, method name and signature, built either from a method
 * element's attributes or from three strings, and serves as a hash key through matching equals and
 * hashCode. Both constructors turn dots in the class name into slashes, so a.b.C and a/b/C give
 * equal identifiers.
 */
package com.zendeno.agent.config;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class MethodIdentifier 
{
	private final String className;
	private final String methodName;
	private final String signature;

	public MethodIdentifier(XMLElement methodElement)
	{
		// Missing attributes become empty strings, so an element with only className still yields
		// an identifier.
		this.className = methodElement.getStringAttribute(ConfigKeys.className, "").replace('.', '/');
		this.methodName = methodElement.getStringAttribute(ConfigKeys.methodName, "");
		this.signature = methodElement.getStringAttribute(ConfigKeys.signature, "");
	}

	public MethodIdentifier(String className, String methodName, String signature)
	{
		this.className = className.replace('.', '/');
		this.methodName = methodName;
		this.signature = signature;
	}

	public String getClassName()
	{
		return className;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public String getSignature()
	{
		return signature;
	}

	@Override
	public boolean equals(Object o)
	{
		MethodIdentifier that = (MethodIdentifier) o;

		if (className != null ? !className.equals(that.className) : that.className != null)
			return false;
		if (!methodName.equals(that.methodName))
			return false;
		if (!signature.equals(that.signature))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Combines the same three fields that equals compares, using the multiplier 31, so equal
		// identifiers get equal hashes.
		int result = className != null ? className.hashCode() : 0;
		result = 31 * result + methodName.hashCode();
		result = 31 * result + signature.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("MethodIdentifier");
		sb.append("{className='").append(className).append('\'');
		sb.append(", methodName='").append(methodName).append('\'');
		sb.append(", signature='").append(signature).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
