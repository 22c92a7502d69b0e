package com.dalvinia.trainer.playback.fields.asm2;

import java.util.List;
import java.util.Map;

/**
 * The outcome of examining a failing window: for each sink variable, the candidate
 * source-proposals, plus the page and transaction the window is anchored on.
 *
 * candidatesByVariable is keyed by sink variable name. examinedVariableCount is the number of
 * variables considered in the window.
 */
public final class ValueIdentityResult {
	private final int									failingPage;
	private final int									failingTxn;
	private final int									examinedVariableCount;
	private final Map<String, List<ValueIdentityCandidate>>	candidatesByVariable;

	/**
	 * The map is stored by reference, not copied, so later changes by the caller show through
	 * getCandidatesByVariable.
	 */
	public ValueIdentityResult(	int									failingPage,
								int									failingTxn,
								int									examinedVariableCount,
								Map<String, List<ValueIdentityCandidate>>	candidatesByVariable)
	{
		this.failingPage			= failingPage;
		this.failingTxn				= failingTxn;
		this.examinedVariableCount	= examinedVariableCount;
		this.candidatesByVariable	= candidatesByVariable;
	}
	public int												getFailingPage() { return failingPage;}
	public int												getFailingTxn() { return failingTxn;}
	/**
	 * Supplied separately from the map, and nothing checks it against the number of keys.
	 */
	public int												getExaminedVariableCount() { return examinedVariableCount;}
	public Map<String, List<ValueIdentityCandidate>>		getCandidatesByVariable() { return candidatesByVariable;}
}
