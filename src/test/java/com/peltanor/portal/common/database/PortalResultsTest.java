/*
 * Checks the result objects of the portal database: a seat grant carries a lease and no holders,
 * while a denial carries its holders and no lease. It also checks that EntitlementResult and
 * AIUsageQuotaInfo each apply their own rule for unlimited and for exceeded.
 */
package com.peltanor.portal.common.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PortalResultsTest {

   @Test
   void seatGrantCarriesALeaseAndADenialCarriesTheHolders() {
      final AcquireSeatResult grant = AcquireSeatResult.granted("lease-7", 1000L, 60);
      assertTrue(grant.isGranted());
      assertEquals("lease-7", grant.getLeaseId());
      assertTrue(grant.getHolders().isEmpty());

      final AcquireSeatResult denial = AcquireSeatResult.allSeatsInUse(List.of(new SeatHolder("ann", "build-01", 1L, 2L)));
      assertFalse(denial.isGranted());
      assertNull(denial.getLeaseId());
      assertEquals("ann@build-01", denial.getHolders().get(0).getUser() + "@" + denial.getHolders().get(0).getHost());
      // A null holder list gives an empty list, not null, so callers can iterate without a check.
      assertTrue(AcquireSeatResult.allSeatsInUse(null).getHolders().isEmpty());
   }

   @Test
   void unlimitedAndExceededFollowEachResultsOwnRule() {
      final EntitlementResult entitlement = new EntitlementResult();
      entitlement.setConcurrentLimit(EntitlementResult.UNLIMITED);
      assertTrue(entitlement.isUnlimited());
      // For an entitlement, only the UNLIMITED constant means unlimited and -2 does not. A quota
      // with -2 in its second and third arguments, however, counts as unlimited.
      entitlement.setConcurrentLimit(-2);
      assertFalse(entitlement.isUnlimited());

      assertTrue(new AIUsageQuotaInfo(0, -2, -2, 0, 0).isUnlimited());
      assertFalse(AIUsageQuotaInfo.unlimited().isExceeded());
      assertTrue(AIUsageQuotaInfo.noAccess().isExceeded());
      // A quota whose first argument reaches the second, 20 of 20, is exceeded. Three of 10 with 7
      // in the third argument is not, and the noAccess quota always is.
      assertTrue(new AIUsageQuotaInfo(20, 20, 0, 0, 0).isExceeded());
      assertFalse(new AIUsageQuotaInfo(3, 10, 7, 0, 0).isExceeded());
   }
}
