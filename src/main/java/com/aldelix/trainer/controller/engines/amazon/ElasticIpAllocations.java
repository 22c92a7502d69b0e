package com.aldelix.trainer.controller.engines.amazon;

import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.util.ArrayList;
import java.util.List;

/**
 * Free-vs-allocated accounting for Elastic IP preflight.
 *
 * <p>An Elastic IP is "free" when it is not associated, i.e. when
 * {@code isAssociated()} is false.</p>
 */
public final class ElasticIpAllocations
{
    private ElasticIpAllocations() {}

    /**
     * @param all all Elastic IPs visible for an account/region (e.g. {@code describeAddresses()})
     * @return the subset that are free (not currently associated), preserving order.
     *         A {@code null} input yields an empty list; {@code null} entries are skipped.
     */
    public static List<Ec2Operations.ElasticIpInfo> freeAddresses(List<Ec2Operations.ElasticIpInfo> all)
    {
        List<Ec2Operations.ElasticIpInfo> free = new ArrayList<>();
        // A null input yields an empty list, so the preflight then fails for any positive engine
        // count.
        if (all == null) return free;
        for (Ec2Operations.ElasticIpInfo address : all)
        {
            // Order is preserved because the launcher reserves the first addresses returned.
            if (address == null) continue;
            // Free == not associated.
            if (!address.isAssociated()) free.add(address);
        }
        return free;
    }

    /** @return the number of free (unassociated) Elastic IPs. */
    public static int freeCount(List<Ec2Operations.ElasticIpInfo> all)
    {
        return freeAddresses(all).size();
    }

    /** @return true iff there are at least {@code needed} free Elastic IPs. */
    public static boolean hasEnough(List<Ec2Operations.ElasticIpInfo> all, int needed)
    {
        // Always true when needed is zero or negative.
        return freeCount(all) >= needed;
    }

    /**
     * Builds the user-facing error message posted when the free Elastic IPs in a
     * region are fewer than the requested engine count.
     *
     * @param regionName the AWS region (e.g. {@code us-east-1})
     * @param needed     the engine count being launched
     * @param available  the number of free Elastic IPs in the region
     */
    public static String notEnoughMessage(String regionName, int needed, int available)
    {
        // The wording assumes needed exceeds available. Nothing here checks that.
        return "Not enough unassociated Elastic IPs in " + regionName + ": "
            + needed + " engine(s) requested but only " + available
            + " Elastic IP(s) available. "
            + "Allocate more Elastic IPs in the AWS console, or reduce the engine count.";
    }
}
