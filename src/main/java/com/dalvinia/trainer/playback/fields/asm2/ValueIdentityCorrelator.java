package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.ComponentBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Correlates dynamic request-field values with the earlier response-side value that
 * produced them, so a playback failure can be traced to a concrete upstream locus.
 *
 * <p>For the failing recorded transaction, it walks every request field (query parameters,
 * body leaves, headers) whose value qualifies per the {@link ValueUniquenessScorer} and is
 * not bound to a configured source (the "sinks"), and searches earlier recorded responses
 * for matching values visible in:</p>
 * <ul>
 *   <li>response headers,</li>
 *   <li>{@code Set-Cookie} values,</li>
 *   <li>response body extract points (HTML form {@code value="..."} tokens and
 *       URL-parameter values within {@code a} elements).</li>
 * </ul>
 * <p>A matching earlier occurrence is a <em>source</em>. It is kept only if (a) its
 * transaction is not among the failed transactions, (b) neither the source value nor the
 * sink value is reproducible from the request inputs of any transaction up to the source,
 * and (c) the source emitted a different value on replay ({@link RecordingReplayDynamism}).
 * Survivors become {@link ValueIdentityCandidate}s ranked by {@link ValueUniquenessScorer}.</p>
 *
 * <p>Matching is exact, or after URL-decoding, base64/base64url-decoding (re-encoding to
 * confirm validity), or unwrapping a pair of enclosing double quotes, on either side.</p>
 *
 * <p>A field whose current source is a {@link BearerTokenValueDataSource},
 * {@link UserStateSource}, {@link DatasetParameterSource} or {@link FixedValueSource}
 * (directly or through a chain of {@link TransformedDataSource}s) is not a sink.</p>
 *
 * <ul>
 *   <li>Single-threaded; no synchronization.</li>
 *   <li>Read-only: never mutates the recorded transactions.</li>
 *   <li>Deterministic: identical recording/replay inputs produce an identical candidate set.</li>
 * </ul>
 */
public final class ValueIdentityCorrelator {

    /** Common values too generic to be dynamic origins. */
    private static final Set<String> COMMON_VALUES = new LinkedHashSet<String>();
    static {
        COMMON_VALUES.add("true");
        COMMON_VALUES.add("false");
        COMMON_VALUES.add("0");
        COMMON_VALUES.add("1");
        COMMON_VALUES.add("yes");
        COMMON_VALUES.add("no");
    }

    private final ValueUniquenessScorer scorer;

    public ValueIdentityCorrelator(ValueUniquenessScorer scorer) {
        if (scorer == null) {
            throw new NullPointerException("scorer");
        }
        this.scorer = scorer;
    }

    /**
     * Identifies value-identity candidates for the failing recorded transaction.
     *
     * @param recordedTxns the full recorded transaction chain (page-ordered, flat). Not mutated.
     * @param replayTxns the replay executor's transactions, position-aligned with
     *        {@code recordedTxns}; used to judge dynamism.
     * @param cursors the {@code (page_index, txn_index)} cursor for each flattened transaction.
     * @param failingIndex the flat index of the failing playback transaction.
     * @param failedIndices flat indices of playback transactions that failed; sources emitted
     *        by these transactions are never candidates. {@code null} is treated as empty.
     * @return the ranked candidates; read-only.
     */
    public ValueIdentityResult findCandidates(List<HttpTransaction> recordedTxns, List<HttpTransaction> replayTxns,
            List<TransactionCursor> cursors, int failingIndex, Set<Integer> failedIndices) {
        if (recordedTxns == null) {
            throw new NullPointerException("recordedTxns");
        }
        if (replayTxns == null) {
            throw new NullPointerException("replayTxns");
        }
        if (cursors == null) {
            throw new NullPointerException("cursors");
        }
        if (failingIndex < 0 || failingIndex >= recordedTxns.size()) {
            throw new IndexOutOfBoundsException(
                    "failingIndex=" + failingIndex + ", size=" + recordedTxns.size());
        }
        // The failed set is only queried with contains, so an empty set means no source is
        // excluded for failure.
        final Set<Integer> failed = (failedIndices == null) ? Collections.<Integer>emptySet() : failedIndices;

        // cursors must hold an entry at failingIndex and at every earlier index. Otherwise get
        // throws here or in collectSourceOccurrences.
        final TransactionCursor failingCursor = cursors.get(failingIndex);
        // Built once per flat request position (earlier positions only) and used by the
        // user-input test.
        final List<HttpRequestFieldFacade> requestFacadesByIndex = buildRequestFacades(
                recordedTxns, failingIndex);

        // 1. Collect every response-side value occurrence that occurred earlier than the
        //    failing transaction, and is therefore a potential dynamic origin. Each occurrence
        //    carries the recorded flat index and transaction cursor of the response that
        //    emitted it, used below to locate the corresponding replay response.
        final List<SourceOccurrence> allSources = collectSourceOccurrences(recordedTxns, cursors, failingIndex);
        // Grouping by raw value lets matchDecode run once per distinct value, not once per
        // occurrence. Insertion order is kept, so matches come out in the order each value was
        // first emitted.
        final Map<String, List<SourceOccurrence>> sourcesByValue = new LinkedHashMap<String, List<SourceOccurrence>>();
        for (SourceOccurrence occ : allSources) {
            List<SourceOccurrence> list = sourcesByValue.get(occ.rawValue);
            if (list == null) {
                list = new ArrayList<SourceOccurrence>();
                sourcesByValue.put(occ.rawValue, list);
            }
            list.add(occ);
        }

        // 2. Enumerate sinks: current bound request-field values that qualify and are NOT
        //    bound to a configured user-input source, so configured-source values are not
        //    emitted here even if an earlier response coincidentally emitted them.
        final HttpTransaction failingTxn = recordedTxns.get(failingIndex);
        // A null or unparseable failing transaction yields no sinks, and therefore an empty result
        // rather than an exception.
        final List<Sink> sinks = enumerateSinks(failingTxn, failingCursor);

        final Map<String, List<ValueIdentityCandidate>> candidatesByVariable =
                new LinkedHashMap<String, List<ValueIdentityCandidate>>();

        // 3. Match each sink against the sources and keep survivors, grouped by field name
        //    in sink enumeration order.
        final Map<String, List<PendingCandidate>> pendingBySink = new LinkedHashMap<String, List<PendingCandidate>>();
        for (Sink sink : sinks) {
            final List<PendingCandidate> survivors = findSurvivorsForSink(
                    sink, sourcesByValue, requestFacadesByIndex, replayTxns, failed);
            if (survivors.isEmpty()) {
                continue;
            }
            List<PendingCandidate> bucket = pendingBySink.get(sink.fieldName);
            if (bucket == null) {
                bucket = new ArrayList<PendingCandidate>();
                pendingBySink.put(sink.fieldName, bucket);
            }
            bucket.addAll(survivors);
            // Candidates are bucketed by display name, so two sinks with the same name (for
            // example, a query parameter and a body field) share one list and are ranked together.
            // Re-sorting after each addAll keeps the bucket ordered. Collections.sort is stable,
            // so fully equal keys keep insertion order.
            Collections.sort(bucket, CANDIDATE_ORDER);
        }

        // IDs are numbered across all fields in bucket order, not per field. For example, field A
        // with two candidates gets c1 and c2, and the next field starts at c3. IDs are assigned
        // only after sorting so they follow rank order.
        int idCounter = 1;
        for (Map.Entry<String, List<PendingCandidate>> entry : pendingBySink.entrySet()) {
            final List<ValueIdentityCandidate> finalList = new ArrayList<ValueIdentityCandidate>();
            for (PendingCandidate pc : entry.getValue()) {
                final String candidateId = "c" + idCounter;
                idCounter++;
                finalList.add(pc.toCandidate(candidateId));
            }
            candidatesByVariable.put(entry.getKey(), finalList);
        }

        return new ValueIdentityResult(
                failingCursor.page_index,
                failingCursor.txn_index,
                sinks.size(),
                candidatesByVariable);
    }

    // ===== Sink enumeration =====

    private List<Sink> enumerateSinks(HttpTransaction failingTxn, TransactionCursor failingCursor) {
        final List<Sink> sinks = new ArrayList<Sink>();
        if (failingTxn == null) {
            return sinks;
        }
        final HttpRequestFieldFacade requestFacade;
        try {
            // A facade that cannot be built gives no sinks instead of failing the whole search.
            requestFacade = new HttpRequestFieldFacade(failingTxn);
        } catch (Exception e) {
            // Unable to analyze the failing transaction — return an empty set rather than throwing.
            return sinks;
        }
        // URL query parameters
        for (NameValueBinaryFieldFacade nv : getQueryParameters(requestFacade)) {
            addSinkIfQualifying(nv, failingCursor, sinks);
        }
        // Body leaves (recursive walk, captures every nested name/value pair)
        for (NameValueBinaryFieldFacade nv : getAllBodyLeaves(requestFacade)) {
            addSinkIfQualifying(nv, failingCursor, sinks);
        }
        // Headers
        for (NameValueFieldFacade header : getHeaders(requestFacade)) {
            addHeaderSinkIfQualifying(header, failingCursor, sinks);
        }
        return sinks;
    }

    private void addSinkIfQualifying(NameValueBinaryFieldFacade nv, TransactionCursor cursor, List<Sink> sinks) {
        if (nv == null) {
            return;
        }
        final BaseBinaryFieldFacade vf = nv.getValue();
        if (vf == null) {
            return;
        }
        // Drop fields bound to a configured user-input source
        if (isConfiguredSource(vf.getCurrentSource(true))) {
            return;
        }
        final String value = vf.getStringValue();
        if (!scorer.qualifies(value)) {
            return;
        }
        sinks.add(new Sink(nv.getDisplayName(), value, cursor));
    }

    private void addHeaderSinkIfQualifying(NameValueFieldFacade header, TransactionCursor cursor, List<Sink> sinks) {
        if (header == null) {
            return;
        }
        final FieldFacade nameFacade = header.getName();
        final FieldFacade valueFacade = header.getValue();
        if (nameFacade == null || valueFacade == null) {
            return;
        }
        // Drop headers bound to a configured user-input source
        DataSource current = null;
        String value = null;
        if (valueFacade instanceof BaseBinaryFieldFacade) {
            final BaseBinaryFieldFacade vf = (BaseBinaryFieldFacade) valueFacade;
            current = vf.getCurrentSource(true);
            value = vf.getStringValue();
        } else {
            current = valueFacade.getCurrentSource(true);
            value = valueFacade.getStringValue();
        }
        if (isConfiguredSource(current)) {
            return;
        }
        if (!scorer.qualifies(value)) {
            return;
        }
        final String name = nameFacade.getStringValue();
        // The header's own name text is preferred. The facade display name is used only when the
        // name is null.
        final String display = (name != null) ? name : header.getDisplayName();
        sinks.add(new Sink(display, value, cursor));
    }

    // ===== Source collection (response-side, cursor-earlier) =====

    private List<SourceOccurrence> collectSourceOccurrences(List<HttpTransaction> recordedTxns,
            List<TransactionCursor> cursors, int failingIndex) {
        final List<SourceOccurrence> occurrences = new ArrayList<SourceOccurrence>();
        // Only responses strictly before the failing transaction are scanned. The failing
        // transaction's own response is never a source.
        for (int i = 0; i < failingIndex; i++) {
            final HttpTransaction txn = recordedTxns.get(i);
            if (txn == null) {
                continue;
            }
            final HttpResponse resp = txn.getResponse();
            if (resp == null) {
                continue;
            }
            final TransactionCursor cursor = cursors.get(i);
            final Map<String, Integer> ordinalByLocus = new LinkedHashMap<String, Integer>();

            // Response headers
            final HeaderSet headers = resp.getHeaders();
            if (headers != null) {
                final int n = headers.getNumberHeaders();
                for (int h = 0; h < n; h++) {
                    final String hname = headers.getHeaderName(h);
                    final String hvalue = headers.getHeaderValue(h);
                    // Empty or missing header values are skipped and never become sources.
                    if (hvalue == null || hvalue.isEmpty()) {
                        continue;
                    }
                    // The ordinal is taken after the empty-value skip and is keyed by the exact
                    // header name as recorded. It therefore counts only non-empty headers with
                    // this spelling, in response order.
                    final int ord = nextOrdinal(ordinalByLocus, SourceKind.RESPONSE_HEADER, hname);
                    occurrences.add(new SourceOccurrence(SourceKind.RESPONSE_HEADER, hname, ord, i, cursor, hvalue));
                }
            }

            // Set-Cookie values (separate from headers)
            final CookieJar cj = resp.getCookies();
            if (cj != null) {
                final int total = cj.getTotalCookies();
                for (int c = 0; c < total; c++) {
                    final Cookie cookie = cj.getCookie(c);
                    if (cookie == null) {
                        continue;
                    }
                    final String cname = bytesToString(cookie.getName());
                    final String cvalue = bytesToString(cookie.getValue());
                    // Cookies with no value are skipped. Names and values are decoded from bytes
                    // as UTF-8.
                    if (cvalue == null || cvalue.isEmpty()) {
                        continue;
                    }
                    final int ord = nextOrdinal(ordinalByLocus, SourceKind.SET_COOKIE, cname);
                    occurrences.add(new SourceOccurrence(SourceKind.SET_COOKIE, cname, ord, i, cursor, cvalue));
                }
            }

            // Response body extract points
            final String text = resp.getTextContent();
            if (text != null && !text.isEmpty()) {
                List<String> bodyTokens = new ArrayList<String>();
                extractFormInputValues(text, bodyTokens);
                extractUrlParameterValues(text, bodyTokens);
                for (String t : bodyTokens) {
                    if (t == null || t.isEmpty()) {
                        continue;
                    }
                    // All body tokens share one counter, because their name is null. Form input
                    // values are numbered first, then link query values, in document order.
                    final int ord = nextOrdinal(ordinalByLocus, SourceKind.RESPONSE_BODY, null);
                    occurrences.add(new SourceOccurrence(SourceKind.RESPONSE_BODY, null, ord, i, cursor, t));
                }
            }
        }
        return occurrences;
    }

    // ===== Per-sink match + filter pipeline =====

    private List<PendingCandidate> findSurvivorsForSink(Sink sink,
            Map<String, List<SourceOccurrence>> sourcesByValue,
            List<HttpRequestFieldFacade> requestFacadesByIndex,
            List<HttpTransaction> replayTxns,
            Set<Integer> failedIndices) {
        final List<PendingCandidate> survivors = new ArrayList<PendingCandidate>();
        final String sinkValue = sink.recordedValue;
        // An empty or null sink value yields no candidates.
        if (sinkValue == null || sinkValue.isEmpty()) {
            return survivors;
        }

        // Compute uniqueness from the full set of DISTINCT-SOURCE occurrences whose value
        // matched. We do this before per-source filtering so the count reflects how ambiguous
        // the value actually is in the recording.
        final Set<String> distinctSourceKeys = new LinkedHashSet<String>();
        final List<Matched> matched = new ArrayList<Matched>();
        for (Map.Entry<String, List<SourceOccurrence>> entry : sourcesByValue.entrySet()) {
            final String rawSource = entry.getKey();
            final DecodedVia via = matchDecode(sinkValue, rawSource);
            if (via == null) {
                continue;
            }
            for (SourceOccurrence occ : entry.getValue()) {
                // The distinct key uses kind, emitting cursor, name and ordinal, so the same value
                // repeated under one header name in one response still counts as separate sources.
                // For example, one token in header X of two responses gives a count of 2. The
                // count is taken before the failure, user-input and dynamism filters, so it can
                // exceed the number of survivors.
                distinctSourceKeys.add(distinctSourceKey(occ));
                matched.add(new Matched(occ, via));
            }
        }
        if (matched.isEmpty()) {
            return survivors;
        }

        final int distinctSourceCount = distinctSourceKeys.size();
        // The score is computed once per sink, so every survivor of one sink carries the same
        // score. Within a single sink, ordering therefore falls to source cursor, then discovery
        // order.
        final double uniquenessScore = scorer.score(sinkValue, distinctSourceCount);

        // The discovery counter advances only for survivors, so it numbers kept candidates of this
        // sink from 0.
        int discovery = 0;
        for (Matched m : matched) {
            final SourceOccurrence occ = m.occurrence;

            // (a) Failure filter: a source emitted by a failed transaction is never a candidate.
            // (b) User-input guard: drop any value reproducible from a request input of any
            //     transaction up to the source — both the source value itself and the sink
            //     value being matched.
            if (failedIndices.contains(occ.flatIndex)
                    || isUserSupplied(occ.rawValue, occ.flatIndex, requestFacadesByIndex)
                    || isUserSupplied(sinkValue, occ.flatIndex, requestFacadesByIndex)) {
                continue;
            }

            // (c) Dynamism proof: the source emitted a DIFFERENT value on replay.
            final RecordingReplayDynamism.Verdict verdict = judgeDynamism(occ, replayTxns);
            // Only a DYNAMIC verdict survives. Every other verdict, including one reached because
            // the replay locus was absent, drops the source.
            if (verdict != RecordingReplayDynamism.Verdict.DYNAMIC) {
                continue;
            }

            final String rationale = buildRationale(sink, occ, m.via, distinctSourceCount, uniquenessScore);
            survivors.add(new PendingCandidate(sink, occ, m.via, uniquenessScore, verdict,
                    distinctSourceCount, rationale, discovery));
            discovery++;
        }
        return survivors;
    }

    /**
     * Judges whether a source occurrence is a dynamic value origin by reading the same locus
     * from the replay response at the occurrence's flat index.
     *
     * <ul>
     *   <li>Headers and cookies: the replay value of the same name and ordinal is compared to
     *       the recorded value by {@link RecordingReplayDynamism#judgeNamedLocus}.</li>
     *   <li>Body tokens: the recorded value is judged against the replay response text by
     *       {@link RecordingReplayDynamism#judgeBodyValue(String, String)}.</li>
     * </ul>
     */
    private RecordingReplayDynamism.Verdict judgeDynamism(SourceOccurrence occ, List<HttpTransaction> replayTxns) {
        // The replay list may be shorter than the recording. A missing replay transaction or
        // response reaches the judge as a null replay value or body rather than being skipped.
        final HttpTransaction replayTxn = (occ.flatIndex < replayTxns.size()) ? replayTxns.get(occ.flatIndex) : null;
        final HttpResponse replayResp = (replayTxn != null) ? replayTxn.getResponse() : null;
        switch (occ.kind) {
            case RESPONSE_HEADER: {
                String replayValue = null;
                if (replayResp != null && replayResp.getHeaders() != null && occ.name != null) {
                    replayValue = findReplayHeaderValue(replayResp.getHeaders(), occ.name, occ.ordinal);
                }
                return RecordingReplayDynamism.judgeNamedLocus(occ.rawValue, replayValue);
            }
            case SET_COOKIE: {
                String replayValue = null;
                if (replayResp != null && occ.name != null) {
                    replayValue = findReplayCookieValue(replayResp, occ.name, occ.ordinal);
                }
                return RecordingReplayDynamism.judgeNamedLocus(occ.rawValue, replayValue);
            }
            case RESPONSE_BODY:
            default: {
                final String replayBody = (replayResp != null) ? replayResp.getTextContent() : null;
                return RecordingReplayDynamism.judgeBodyValue(occ.rawValue, replayBody);
            }
        }
    }

    /** Value of the {@code ordinal}-th header with this name on a replay response, or null. */
    private String findReplayHeaderValue(HeaderSet headers, String headerName, int ordinal) {
        int seen = 0;
        final int n = headers.getNumberHeaders();
        for (int h = 0; h < n; h++) {
            // Header names are matched ignoring case here. Cookie names in findReplayCookieValue
            // are matched exactly.
            if (headerName.equalsIgnoreCase(headers.getHeaderName(h))) {
                final String value = headers.getHeaderValue(h);
                // Empty header values are skipped, as in collectSourceOccurrences, so ordinals align.
                if (value == null || value.isEmpty()) {
                    continue;
                }
                if (seen == ordinal) {
                    return value;
                }
                seen++;
            }
        }
        return null;
    }

    /** Value of the {@code ordinal}-th cookie with this name on a replay response, or null. */
    private String findReplayCookieValue(HttpResponse replayResp, String cookieName, int ordinal) {
        final CookieJar cj = replayResp.getCookies();
        if (cj == null) {
            return null;
        }
        int seen = 0;
        final int total = cj.getTotalCookies();
        for (int c = 0; c < total; c++) {
            final Cookie cookie = cj.getCookie(c);
            if (cookie == null) {
                continue;
            }
            final String name = bytesToString(cookie.getName());
            final String value = bytesToString(cookie.getValue());
            // Cookies with no value are skipped, as in collectSourceOccurrences, so ordinals align.
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (cookieName.equals(name)) {
                if (seen == ordinal) {
                    return value;
                }
                seen++;
            }
        }
        return null;
    }

    /**
     * Returns {@code true} when {@code value} is reproducible from a request input of any
     * transaction with flat index {@code <= sourceFlatIndex} — i.e. it is a user-supplied
     * value rather than a server-emitted dynamic origin. Exact request-field match
     * (no decode) is treated as user-supplied.
     */
    private boolean isUserSupplied(String value, int sourceFlatIndex,
            List<HttpRequestFieldFacade> requestFacadesByIndex) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Source indices are always below failingIndex, and facades at failingIndex or later are
        // null, so the clamp only guards against a list shorter than the index. An empty list
        // gives upper = -1 and no match.
        final int upper = Math.min(sourceFlatIndex, requestFacadesByIndex.size() - 1);
        for (int i = 0; i <= upper; i++) {
            final HttpRequestFieldFacade requestFacade = requestFacadesByIndex.get(i);
            if (requestFacade == null) {
                continue;
            }
            if (requestContainsValue(requestFacade, value)) {
                return true;
            }
        }
        return false;
    }

    private boolean requestContainsValue(HttpRequestFieldFacade requestFacade, String value) {
        // Query parameters
        for (NameValueBinaryFieldFacade nv : getQueryParameters(requestFacade)) {
            if (nvValueEquals(nv, value)) {
                return true;
            }
        }
        // All body leaves (recursive walk catches nested values)
        for (NameValueBinaryFieldFacade nv : getAllBodyLeaves(requestFacade)) {
            if (nvValueEquals(nv, value)) {
                return true;
            }
        }
        // Headers
        for (NameValueFieldFacade header : getHeaders(requestFacade)) {
            final FieldFacade valueFacade = header.getValue();
            // Header values are compared exactly, with no decoding, as are query and body values
            // via nvValueEquals. A value that appears in an earlier request only in encoded form
            // is not treated as user-supplied.
            if (valueFacade != null && value.equals(valueFacade.getStringValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the {@link HttpRequestFieldFacade} at each flat position {@code < failingIndex}
     * so the user-input test can ask "does any earlier request carry this value?" without
     * re-constructing the facade per source. Flat positions {@code >= failingIndex} get a
     * {@code null} entry and are ignored by {@link #isUserSupplied(String, int, List)}.
     */
    private static List<HttpRequestFieldFacade> buildRequestFacades(List<HttpTransaction> recordedTxns,
            int failingIndex) {
        // The list has one slot per recorded transaction so flat indices line up. Only slots
        // before failingIndex are filled.
        final List<HttpRequestFieldFacade> facades = new ArrayList<HttpRequestFieldFacade>(recordedTxns.size());
        for (int i = 0; i < recordedTxns.size(); i++) {
            HttpRequestFieldFacade facade = null;
            if (i < failingIndex) {
                final HttpTransaction txn = recordedTxns.get(i);
                if (txn != null && txn.getRequest() != null) {
                    try {
                        facade = new HttpRequestFieldFacade(txn);
                    } catch (Exception e) {
                        // Unable to analyze — leave null (treated as no user-input match).
                        facade = null;
                    }
                }
            }
            facades.add(facade);
        }
        return facades;
    }

    private boolean nvValueEquals(NameValueBinaryFieldFacade nv, String value) {
        if (nv == null) {
            return false;
        }
        final BaseBinaryFieldFacade vf = nv.getValue();
        if (vf != null && value.equals(vf.getStringValue())) {
            return true;
        }
        return false;
    }

    // ===== Decoded matching =====

    /**
     * Matches the sink value against a source occurrence value, trying exact first, then
     * each decoding route (percent, base64, base64url, quoted) on each side. Returns the
     * route that produced the match or {@code null} when nothing matched.
     */
    private DecodedVia matchDecode(String sinkValue, String rawSource) {
        if (sinkValue == null || rawSource == null) {
            return null;
        }
        // Routes are tried in a fixed order and the first hit wins: exact, percent, base64,
        // base64url, quoted. Reordering them changes the reported DecodedVia for values that match
        // by more than one route. Each route is tried on both sides but never chained, so a value
        // that is both quoted and percent-encoded does not match.
        if (rawSource.equals(sinkValue)) {
            return DecodedVia.NONE;
        }
        if (eq(percentDecode(sinkValue), rawSource) || eq(percentDecode(rawSource), sinkValue)) {
            return DecodedVia.PERCENT;
        }
        if (eq(base64Decode(sinkValue), rawSource) || eq(base64Decode(rawSource), sinkValue)) {
            return DecodedVia.BASE64;
        }
        if (eq(base64UrlDecode(sinkValue), rawSource) || eq(base64UrlDecode(rawSource), sinkValue)) {
            return DecodedVia.BASE64URL;
        }
        if (eq(quotedUnwrap(sinkValue), rawSource) || eq(quotedUnwrap(rawSource), sinkValue)) {
            return DecodedVia.QUOTED;
        }
        return null;
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    private static String percentDecode(String value) {
        // Percent-decoding is attempted only when a '%' is present, so a '+' with no '%' is never
        // turned into a space. A null return makes eq false, so that side simply does not match.
        if (value == null || value.indexOf('%') < 0) {
            return null;
        }
        try {
            // Malformed escapes make the decoder throw, and this returns null so the percent route
            // simply fails. urlDecodeSafe instead keeps the raw value.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String base64Decode(String value) {
        if (!looksLikeBase64(value, false)) {
            return null;
        }
        try {
            final byte[] decoded = Base64.getDecoder().decode(value);
            final String reencoded = Base64.getEncoder().encodeToString(decoded);
            // Re-encoding and comparing with padding stripped rejects input the decoder accepts
            // but that is not in canonical form, such as a final character whose unused low bits
            // are not zero. Without this check, two different strings could match the same decoded
            // text. A missing or extra '=' alone does not cause rejection.
            if (!stripPadding(reencoded).equals(stripPadding(value))) {
                return null;
            }
            // The decoded bytes are read as UTF-8. Invalid sequences become replacement
            // characters, so binary payloads almost never equal the other side.
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String base64UrlDecode(String value) {
        if (!looksLikeBase64(value, true)) {
            return null;
        }
        try {
            final byte[] decoded = Base64.getUrlDecoder().decode(value);
            final String reencoded = Base64.getUrlEncoder().encodeToString(decoded);
            if (!stripPadding(reencoded).equals(stripPadding(value))) {
                return null;
            }
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean looksLikeBase64(String value, boolean urlSafe) {
        if (value == null) {
            return false;
        }
        final String body = stripPadding(value);
        // Bodies under 8 characters are never decoded, so short words and numbers do not produce
        // accidental base64 matches. For example, "abcdefg" (7 characters) is skipped.
        if (body.length() < 8) {
            return false;
        }
        // A body whose length leaves a remainder of 1 when divided by 4 cannot be base64: one
        // leftover character carries only 6 bits, which is less than one byte. For example, 9
        // characters are rejected, while 10 or 11 are allowed.
        if (body.length() % 4 == 1) {
            return false;
        }
        for (int i = 0; i < body.length(); i++) {
            final char c = body.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
            if (!ok) {
                // A value made only of letters and digits passes both alphabets. Because the
                // standard route is tried first in matchDecode, such a match is reported as
                // BASE64, never BASE64URL.
                ok = urlSafe ? (c == '-' || c == '_') : (c == '+' || c == '/');
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static String stripPadding(String value) {
        int end = value.length();
        // All trailing '=' characters are removed, not just up to two.
        while (end > 0 && value.charAt(end - 1) == '=') {
            end--;
        }
        return value.substring(0, end);
    }

    /** Strips a single pair of enclosing double-quote chars, or returns null if not quoted. */
    private static String quotedUnwrap(String value) {
        // A value shorter than 2 characters, or one with a quote at only one end, is not
        // unwrapped. A value of just "" unwraps to an empty string, which cannot equal a non-empty
        // value.
        if (value == null || value.length() < 2) {
            return null;
        }
        if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            return value.substring(1, value.length() - 1);
        }
        return null;
    }

    private String buildRationale(Sink sink, SourceOccurrence occ, DecodedVia via,
            int distinctSourceCount, double uniquenessScore) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Value matches an earlier server-emitted ");
        switch (occ.kind) {
            case RESPONSE_HEADER: sb.append("response header '").append(occ.name).append("'"); break;
            case SET_COOKIE:      sb.append("Set-Cookie '").append(occ.name).append("'"); break;
            case RESPONSE_BODY:
            default:              sb.append("response body token"); break;
        }
        sb.append(" at Page ").append(occ.cursor.page_index)
          .append(", Transaction ").append(occ.cursor.txn_index).append(". ");
        sb.append("Match: ").append(redact(occ.rawValue));
        if (via != DecodedVia.NONE) {
            sb.append(" (via ").append(via).append(" decode)");
        }
        sb.append(". ");
        sb.append("Proven dynamic: the source emitted a different value on replay than in the recording. ");
        // matched is non-empty when this runs, so the count is at least 1.
        if (distinctSourceCount == 1) {
            sb.append("Uniqueness: unambiguous (single distinct source).");
        } else {
            sb.append("Uniqueness: ").append(distinctSourceCount)
              .append(" distinct sources carry this value (more ambiguous).");
        }
        return sb.toString();
    }

    private static String redact(String value) {
        if (value == null) {
            return "(null)";
        }
        // Values up to 16 characters appear in full. Longer ones show the first 6 and last 4
        // characters plus the length, so a 40-character value appears as 10 characters and "(40
        // chars)".
        if (value.length() <= 16) {
            return value;
        }
        return value.substring(0, 6) + "…" + value.substring(value.length() - 4)
                + " (" + value.length() + " chars)";
    }

    // ===== HTML / URL value extraction (response-body extract points) =====

    private void extractFormInputValues(String html, List<String> out) {
        int pos = 0;
        // Tag detection is case-sensitive and ends at the first '>'. Only double-quoted value
        // attributes are read, and valueEnd > valueStart drops empty values.
        while ((pos = html.indexOf("<input", pos)) >= 0) {
            final int endTag = html.indexOf('>', pos);
            if (endTag < 0) {
                break;
            }
            final String tag = html.substring(pos, endTag + 1);
            int valueStart = tag.indexOf("value=\"");
            if (valueStart >= 0) {
                valueStart += 7;
                final int valueEnd = tag.indexOf('"', valueStart);
                if (valueEnd > valueStart) {
                    final String value = tag.substring(valueStart, valueEnd);
                    if (!isCommonValue(value) && !isValueTooLong(value)) {
                        out.add(value);
                    }
                }
            }
            pos = endTag + 1;
        }
    }

    private void extractUrlParameterValues(String html, List<String> out) {
        int pos = 0;
        // Only lowercase "<a " followed by a space is recognised. An href must be double-quoted
        // and contain '?' before any parameters are read.
        while ((pos = html.indexOf("<a ", pos)) >= 0) {
            final int endTag = html.indexOf('>', pos);
            if (endTag < 0) {
                break;
            }
            final String tag = html.substring(pos, endTag + 1);
            int hrefStart = tag.indexOf("href=\"");
            if (hrefStart >= 0) {
                hrefStart += 6;
                final int hrefEnd = tag.indexOf('"', hrefStart);
                if (hrefEnd > hrefStart) {
                    final String href = tag.substring(hrefStart, hrefEnd);
                    final int queryStart = href.indexOf('?');
                    if (queryStart >= 0) {
                        final String queryString = href.substring(queryStart + 1);
                        int start = 0;
                        while (start < queryString.length()) {
                            int end = queryString.indexOf('&', start);
                            if (end == -1) {
                                end = queryString.length();
                            }
                            final String param = queryString.substring(start, end);
                            start = end + 1;
                            final int equals = param.indexOf('=');
                            // A parameter with an empty name or empty value, or without '=', is
                            // skipped. For example, in "?a=&=b&c=x" only "x" is taken.
                            if (equals > 0 && equals < param.length() - 1) {
                                String value = param.substring(equals + 1);
                                if (value.indexOf('%') >= 0) {
                                    value = urlDecodeSafe(value);
                                }
                                if (!isCommonValue(value) && !isValueTooLong(value)) {
                                    out.add(value);
                                }
                            }
                        }
                    }
                }
            }
            pos = endTag + 1;
        }
    }

    private static String urlDecodeSafe(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            // On a malformed escape the raw text is kept as the token, so the link value is still
            // collected.
            return value;
        }
    }

    private static boolean isCommonValue(String value) {
        // The match is exact and case-sensitive, so "True" or "YES" is not treated as common.
        return (value == null || value.isEmpty()) || COMMON_VALUES.contains(value);
    }

    /**
     * Tokens over 1024 characters are never collected as body sources.
     */
    private static boolean isValueTooLong(String value) {
        return value.length() > 1024;
    }

    // ===== Field helpers =====

    private static List<NameValueFieldFacade> getHeaders(HttpRequestFieldFacade requestFacade) {
        final List<NameValueFieldFacade> headers = new ArrayList<NameValueFieldFacade>();
        final HeaderSetFacade headerSet = requestFacade.getHeaderSet();
        if (headerSet == null) {
            return headers;
        }
        final Collection<? extends FieldFacade> children = headerSet.getChildren();
        if (children == null) {
            return headers;
        }
        for (FieldFacade child : children) {
            if (child instanceof NameValueFieldFacade) {
                headers.add((NameValueFieldFacade) child);
            }
        }
        return headers;
    }

    private static List<NameValueBinaryFieldFacade> getQueryParameters(HttpRequestFieldFacade requestFacade) {
        final List<NameValueBinaryFieldFacade> params = new ArrayList<NameValueBinaryFieldFacade>();
        final UrlFieldFacade urlFacade = requestFacade.getUrl();
        if (urlFacade == null) {
            return params;
        }
        final Map<String, ? extends FieldFacade> components = urlFacade.getComponents();
        if (components == null) {
            return params;
        }
        final FieldFacade pathQuery = components.get("PATHQUERY");
        if (pathQuery == null) {
            return params;
        }
        FieldFacade queryComponent = null;
        // If PATHQUERY is not a component facade, or has no QUERY component, the request is
        // treated as having no query parameters.
        if (pathQuery instanceof ComponentBinaryFieldFacade) {
            final Map<String, ? extends FieldFacade> pathQueryComponents =
                    ((ComponentBinaryFieldFacade) pathQuery).getComponents();
            if (pathQueryComponents != null) {
                queryComponent = pathQueryComponents.get("QUERY");
            }
        }
        if (queryComponent == null) {
            return params;
        }
        final Collection<? extends FieldFacade> queryChildren = queryComponent.getChildren();
        if (queryChildren == null) {
            return params;
        }
        for (FieldFacade child : queryChildren) {
            if (child instanceof NameValueBinaryFieldFacade) {
                params.add((NameValueBinaryFieldFacade) child);
            }
        }
        return params;
    }

    /**
     * Recursively walks the request body and returns every {@link NameValueBinaryFieldFacade}
     * leaf. A name/value node whose value has no children is collected directly; otherwise
     * the walk descends into the value's children, and the node itself is collected only if
     * nothing was found beneath it. Any other node recurses over its children. Used for both
     * the sink enumeration and the user-input test.
     */
    private static List<NameValueBinaryFieldFacade> getAllBodyLeaves(HttpRequestFieldFacade requestFacade) {
        final List<NameValueBinaryFieldFacade> leaves = new ArrayList<NameValueBinaryFieldFacade>();
        if (requestFacade == null) {
            return leaves;
        }
        final FieldFacade body = requestFacade.getBody();
        if (body == null) {
            return leaves;
        }
        collectNameValueLeavesRecursive(body, leaves);
        return leaves;
    }

    private static void collectNameValueLeavesRecursive(FieldFacade node, List<NameValueBinaryFieldFacade> out) {
        if (node == null) {
            return;
        }
        if (node instanceof NameValueBinaryFieldFacade) {
            final NameValueBinaryFieldFacade nv = (NameValueBinaryFieldFacade) node;
            final FieldFacade valueFacade = nv.getValue();
            final Collection<? extends FieldFacade> valueChildren =
                    (valueFacade != null) ? valueFacade.getChildren() : null;
            // A name/value node whose value has no children is a leaf. If the value has children
            // but none of them yields a name/value leaf, the node itself is collected, so its
            // value is still checked.
            if (valueChildren == null || valueChildren.isEmpty()) {
                out.add(nv);
                return;
            }
            int sizeBefore = out.size();
            for (FieldFacade child : valueChildren) {
                collectNameValueLeavesRecursive(child, out);
            }
            // Comparing sizes detects whether the descent added anything. This avoids returning
            // both a parent and its nested leaves.
            if (out.size() == sizeBefore) {
                out.add(nv);
            }
            return;
        }
        final Collection<? extends FieldFacade> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (FieldFacade child : children) {
            collectNameValueLeavesRecursive(child, out);
        }
    }

    /**
     * Returns {@code true} when the field's current source is a configured user-input source
     * (or a transformed wrapper around one); such fields are filtered out of the sink list.
     *
     * <p>The chain is unwrapped via {@link TransformedDataSource#getTransformedSource()}
     * iteratively until a non-wrapper is reached, so the wrapped leaf decides.</p>
     */
    private static boolean isConfiguredSource(DataSource source) {
        // Only the innermost source decides. A transform over a configured source still excludes
        // the field.
        source = unwrapTransformedSource(source);
        return source instanceof BearerTokenValueDataSource
                || source instanceof UserStateSource
                || source instanceof DatasetParameterSource
                || source instanceof FixedValueSource;
    }

    /** Unwraps any {@link TransformedDataSource} chain down to the first non-wrapper source. */
    private static DataSource unwrapTransformedSource(DataSource source) {
        // A null wrapped source ends the loop and returns null, which is not a configured source,
        // so the field stays a sink.
        while (source instanceof TransformedDataSource) {
            source = ((TransformedDataSource) source).getTransformedSource();
        }
        return source;
    }

    private static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int nextOrdinal(Map<String, Integer> ordinalByLocus, SourceKind kind, String name) {
        // A null name and an empty name map to the same key, so they share one ordinal sequence
        // within a response. The map is fresh per response, so ordinals restart at 0 for each
        // transaction.
        final String key = kind + "|" + (name == null ? "" : name);
        final Integer prev = ordinalByLocus.get(key);
        final int next = (prev == null) ? 0 : prev + 1;
        ordinalByLocus.put(key, next);
        return next;
    }

    /** Distinct-source key for uniqueness counting: kind, emitting cursor, name and ordinal. */
    private static String distinctSourceKey(SourceOccurrence occ) {
        return occ.kind + "|" + occ.cursor.page_index + "|" + occ.cursor.txn_index
                + "|" + (occ.name == null ? "" : occ.name) + "|" + occ.ordinal;
    }

    // ===== Internal data holders =====

    /** Recorded response value occurrence (potential dynamic origin). */
    private static final class SourceOccurrence {
        final SourceKind kind;
        final String name;
        final int ordinal;
        final int flatIndex;
        final TransactionCursor cursor;
        final String rawValue;

        SourceOccurrence(SourceKind kind, String name, int ordinal, int flatIndex,
                TransactionCursor cursor, String rawValue) {
            this.kind = kind;
            this.name = name;
            this.ordinal = ordinal;
            this.flatIndex = flatIndex;
            this.cursor = cursor;
            this.rawValue = rawValue;
        }
    }

    /** A failing-request field bound to a non-configured value. */
    private static final class Sink {
        final String fieldName;
        final String recordedValue;
        final TransactionCursor cursor;

        Sink(String fieldName, String recordedValue, TransactionCursor cursor) {
            this.fieldName = fieldName;
            this.recordedValue = recordedValue;
            this.cursor = cursor;
        }
    }

    /** Pre-ID-assignment candidate; carries ranking key fields. */
    private static final class PendingCandidate {
        final Sink sink;
        final SourceOccurrence occurrence;
        final DecodedVia via;
        final double uniquenessScore;
        final RecordingReplayDynamism.Verdict dynamism;
        final int distinctSourceCount;
        final String rationale;
        final int discoveryOrder;

        PendingCandidate(Sink sink, SourceOccurrence occurrence, DecodedVia via, double uniquenessScore,
                RecordingReplayDynamism.Verdict dynamism, int distinctSourceCount, String rationale,
                int discoveryOrder) {
            this.sink = sink;
            this.occurrence = occurrence;
            this.via = via;
            this.uniquenessScore = uniquenessScore;
            this.dynamism = dynamism;
            this.distinctSourceCount = distinctSourceCount;
            this.rationale = rationale;
            this.discoveryOrder = discoveryOrder;
        }

        ValueIdentityCandidate toCandidate(String candidateId) {
            return new ValueIdentityCandidate(
                    candidateId,
                    sink.fieldName,
                    sink.cursor.page_index,
                    sink.cursor.txn_index,
                    occurrence.kind,
                    occurrence.name,
                    occurrence.cursor.page_index,
                    occurrence.cursor.txn_index,
                    occurrence.rawValue,
                    via,
                    uniquenessScore,
                    dynamism,
                    distinctSourceCount,
                    rationale);
        }
    }

    /** Source occurrence paired with the decode route that matched the sink. */
    private static final class Matched {
        final SourceOccurrence occurrence;
        final DecodedVia via;

        Matched(SourceOccurrence occurrence, DecodedVia via) {
            this.occurrence = occurrence;
            this.via = via;
        }
    }

    /**
     * Stable candidate ordering: score desc, source cursor asc, discovery asc.
     * Operates on {@link PendingCandidate} so IDs (assigned after sort) stay deterministic.
     */
    private static final Comparator<PendingCandidate> CANDIDATE_ORDER = new Comparator<PendingCandidate>() {
        @Override
        public int compare(PendingCandidate l, PendingCandidate r) {
            int byScore = Double.compare(r.uniquenessScore, l.uniquenessScore);
            if (byScore != 0) {
                return byScore;
            }
            int byCursor = l.occurrence.cursor.compareTo(r.occurrence.cursor);
            if (byCursor != 0) {
                return byCursor;
            }
            // discoveryOrder restarts at 0 for every sink. When two sinks share a bucket and their
            // candidates tie on score and cursor, equal discovery numbers leave them in insertion
            // order through the stable sort.
            return Integer.compare(l.discoveryOrder, r.discoveryOrder);
        }
    };
}
