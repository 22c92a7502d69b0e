/*
 * Holds one immutable candidate linking a sink variable to a place in the recording where its
 * value appears, with the evidence for it. The constructor sets every field once; the getters
 * return them unchanged. toString builds a one-line summary for logs.
 */
package com.dalvinia.trainer.playback.fields.asm2;

/**
 * One ranked source-proposal candidate for a sink variable: a specific point in the recording
 * (page and transaction) where the sink variable's value emerges, together with the scored
 * evidence for why the candidate looks like a dynamic source.
 *
 * sinkPage and sinkTxn are the page and transaction of the sink; sourcePage and sourceTxn locate
 * the source. sourceName may be null when no name applies to the source.
 */
public final class ValueIdentityCandidate {
	private final String							candidateId;
	private final String							sinkFieldName;
	private final int								sinkPage;
	private final int								sinkTxn;
	private final SourceKind						sourceKind;
	private final String							sourceName;
	private final int								sourcePage;
	private final int								sourceTxn;
	private final String							matchedValue;
	private final DecodedVia						decodedVia;
	/**
	 * Stored exactly as passed. When it comes from ValueUniquenessScorer.score, it equals entropy
	 * per character times length divided by max(1, distinctSourceCount), so 4.0 bits × 32
	 * characters / 2 sources gives 64.0.
	 */
	private final double 							uniquenessScore;
	private final RecordingReplayDynamism.Verdict	dynamism;
	/**
	 * Accepted as any int; zero or negative values are not rejected here.
	 */
	private final int								distinctSourceCount;
	private final String							rationale;

	/**
	 * No argument is checked, so a null passes through to its getter and prints as "null" in
	 * toString, except sourceName, which toString leaves out when null.
	 */
	public ValueIdentityCandidate(	String							candidateId,
									String							sinkFieldName,
									int 							sinkPage,
									int 							sinkTxn,
									SourceKind						sourceKind,
									String							sourceName,
									int 							sourcePage,
									int 							sourceTxn,
									String							matchedValue,
									DecodedVia						decodedVia,
									double 							uniquenessScore,
									RecordingReplayDynamism.Verdict	dynamism,
									int								distinctSourceCount,
									String							rationale)
	{
		this.candidateId		= candidateId;
		this.sinkFieldName		= sinkFieldName;
		this.sinkPage			= sinkPage;
		this.sinkTxn			= sinkTxn;
		this.sourceKind			= sourceKind;
		this.sourceName			= sourceName;
		this.sourcePage			= sourcePage;
		this.sourceTxn			= sourceTxn;
		this.matchedValue		= matchedValue;
		this.decodedVia			= decodedVia;
		this.uniquenessScore	= uniquenessScore;
		this.dynamism			= dynamism;
		this.distinctSourceCount= distinctSourceCount;
		this.rationale			= rationale;
	}
	public String						getCandidateId() { return candidateId;}
	public String						getSinkFieldName() { return sinkFieldName;}
	public int							getSinkPage() { return sinkPage;}
	public int							getSinkTxn() { return sinkTxn;}
	public SourceKind					getSourceKind() { return sourceKind;}
	public String						getSourceName() { return sourceName;}
	public int							getSourcePage() { return sourcePage;}
	public int							getSourceTxn() { return sourceTxn;}
	public String						getMatchedValue() { return matchedValue;}
	public DecodedVia					getDecodedVia() { return decodedVia;}
	public double 						getUniquenessScore() { return uniquenessScore;}
	public RecordingReplayDynamism.Verdict
										getDynamism() { return dynamism;}
	public int							getDistinctSourceCount() { return distinctSourceCount;}
	public String						getRationale() { return rationale;}
	@Override
	public String toString() {
		// Leaves out matchedValue, dynamism and rationale. For example, it gives
		// "ValueIdentityCandidate[c1 sink=token (Page 2, Transaction 5) source=RESPONSE_HEADER
		// 'X-Auth' (Page 1, Transaction 3) decodedVia=NONE score=64.0 distinctSources=2]".
		return 	new StringBuilder()
				.append("ValueIdentityCandidate[")
				.append(candidateId)
				.append(" sink=").append(sinkFieldName).append(" (Page ")
					.append(sinkPage).append(", Transaction ").append(sinkTxn).append(")")
				.append(" source=").append(sourceKind)
					.append(sourceName != null ? " '" + sourceName + "'" : "")
					.append(" (Page ").append(sourcePage).append(", Transaction ")
					.append(sourceTxn).append(")")
				.append(" decodedVia=").append(decodedVia)
				.append(" score=").append(uniquenessScore)
				.append(" distinctSources=").append(distinctSourceCount)
				.append("]")
				.toString();
	}
}
