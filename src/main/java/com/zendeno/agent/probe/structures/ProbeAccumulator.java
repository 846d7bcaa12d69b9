/*
 * Collects per-interval totals for one tracked probe and serializes them. Hotspot payloads enter
 * through accumulate, and events enter through accumulateEvent at a descriptor slot; both add into
 * sums and counts under the object lock. flush turns each slot's interval total, or its average
 * for TIMES, into one new entry of that slot's StackTracker, then zeroes the slot. write sends the
 * sequence id, optional tracking info, timestamp and trackers, so data reaches the stream only
 * after a flush has moved it into the trackers.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.context.EventKey;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.collections.primitive.StackTracker;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * used to collect probe data to send over the protocol
 */
public class ProbeAccumulator
{
  /**
   * Source of sequence ids; the first accumulator built with the first constructor gets 1.
   */
  private static int instanceCounter = 0;

  private StackTracker[] accumulators;
  private TrackingInfo trackingInfo;
  private int timestamp;
  private int[] sums;
  private int[] counts;
  private int sequenceId;
  private boolean written = false;

  public ProbeAccumulator(TrackingInfo tInfo, MetaDataImpl metaData)
  {
    this.sequenceId = ++instanceCounter;
    this.trackingInfo = tInfo;
    // Slot count: hotspot TIMES needs four (runnable, waiting, blocked, net I/O), other hotspot
    // types one, and non-hotspot objects one per event descriptor, so accumulateEvent's index must
    // stay below that size.
    if (tInfo.getObjectType() == ProbeObjectType.HOTSPOT)
    {
      if (tInfo.getValueType() == ProbeValueType.TIMES)
      {
        this.sums = new int[4];
      } else
      {
        this.sums = new int[1];
      }
    } else
    {
      this.sums = new int[metaData.getEventMetaData().getDescriptors().size()];
    }
    this.counts = new int[this.sums.length];
    this.accumulators = new StackTracker[this.sums.length];
    for (int i = 0, accumulatorsLength = accumulators.length; i < accumulatorsLength; i++)
    {
      accumulators[i] = new StackTracker();
    }
  }

  /**
   * Fields are read in the order write emits them; sums and counts stay null, so accumulate and
   * flush cannot be used on an instance built here.
   */
  public ProbeAccumulator(DataInput di, int version) throws IOException
  {
    this.sequenceId = di.readInt();
    trackingInfo = new TrackingInfo();
    // The flag tells whether tracking info follows; when false the TrackingInfo keeps its default
    // state.
    boolean readTrackingInfo = di.readBoolean();
    if (readTrackingInfo)
      trackingInfo.read(di, version);
    timestamp = di.readInt();
    accumulators = EventKey.readTelemetryCounters(di);
  }

  public synchronized void write(DataOutput dos, boolean reset) throws IOException
  {
    dos.writeInt(sequenceId);
    // With reset, tracking info is sent only on the first write and later resetting writes send
    // just false; a write without reset always includes it.
    if (reset && written)
    {
      dos.writeBoolean(false);
    } else
    {
      written = true;
      dos.writeBoolean(true);
      trackingInfo.write(dos);
    }
    dos.writeInt(timestamp);
    EventKey.writeTelemetryCounters(dos, accumulators, reset);
    // Clearing the timestamp lets the next flush that finds the first tracker empty record a new
    // start time.
    if (reset)
      timestamp = 0;
  }

  // for hs objects
  public synchronized void accumulate(BasePayloadInfo bpi)
  {
    // Each time sum gets the payload's count added to its counter so flush can average; e.g.
    // runnable 300 over count 3, then 100 over count 1, flushes as 400 / 4 = 100.
    if (trackingInfo.getValueType() == ProbeValueType.TIMES)
    {
      sums[0] += (int)bpi.getRunnableMicro();
      counts[0] += bpi.getCount();
      sums[1] += (int)bpi.getWaitingMicro();
      counts[1] += bpi.getCount();
      sums[2] += (int)bpi.getBlockedMicro();
      counts[2] += bpi.getCount();
      sums[3] += (int)bpi.getNetioMicro();
      counts[3] += bpi.getCount();
    } else
    {
      // Only the count is summed here; counts[0] stays 0 and the non-TIMES branch of flush ignores
      // it.
      sums[0] += bpi.getCount();
    }
  }

  public synchronized void accumulateEvent(int index, BaseProbeEvent bpe)
  {
    // TIMES keeps an event count and duration for averaging, THROUGHPUT sums the event's
    // throughput, and any other type just counts events.
    if (trackingInfo.getValueType() == ProbeValueType.TIMES)
    {
      counts[index]++;
      sums[index] += (int)bpe.getDuration();
    } else if (trackingInfo.getValueType() == ProbeValueType.THROUGHPUT)
    {
      sums[index] += bpe.getThroughput();
    } else
    {
      sums[index]++;
    }
  }

  public synchronized void flush(int time)
  {
    // The timestamp is taken only while the first tracker holds no entries, marking the start of
    // the batch the next write sends.
    if (accumulators[0].size() == 0)
    {
      timestamp = time;
    }
    for (int i = 0, sumsLength = sums.length; i < sumsLength; i++)
    {
      if (trackingInfo.getValueType() == ProbeValueType.TIMES)
      {
        // we accumulate (counts[i]) of a durations into sum[i], we want to store the average of the durations
        // to do that, we divide the sum[i] by counts[i]
        if (counts[i] > 0)
        {
          accumulators[i].add(sums[i] / counts[i]);
        } else
        {
          // Empty slots record 0 so every tracker gains exactly one entry per flush and all
          // trackers stay aligned.
          accumulators[i].add(0);
        }
        sums[i] = 0;
        counts[i] = 0;
      } else
      {
        accumulators[i].add(sums[i]);
        sums[i] = 0;
      }
    }

  }
}
