/*
 * Carries the reply to listActiveSeats: the current seat holders plus two counts, seatCount and
 * inUse, which are stored as given and never checked against the list's size.
 */
package com.peltanor.portal.common.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of {@link PortalServiceDatabase#listActiveSeats}.
 */
public class ActiveSeatsResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so getSeats returns a non-null list unless setSeats is given null.
     */
    private List<SeatHolder> seats = new ArrayList<SeatHolder>();
    private int seatCount;
    private int inUse;

    public ActiveSeatsResult() {
    }

    public ActiveSeatsResult(List<SeatHolder> seats, int seatCount, int inUse) {
        // A null list keeps the empty default instead of storing null.
        if (seats != null) this.seats = seats;
        this.seatCount = seatCount;
        this.inUse = inUse;
    }

    public List<SeatHolder> getSeats() {
        return seats;
    }

    public void setSeats(List<SeatHolder> seats) {
        this.seats = seats;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    public int getInUse() {
        return inUse;
    }

    public void setInUse(int inUse) {
        this.inUse = inUse;
    }
}
