package com.dalvinia.trainer.playback;

/**
 * How a transaction played by a virtual user ended.
 */
public enum TransactionTerminationState
{
	/** The response arrived and passed validation. */
	SUCCESS,
	/** The transaction failed (a network error, a failed validation or extraction). */
	FAILURE,
	/** The transaction was given up before it ended (the page or user was stopped). */
	ABANDONED
}
