package com.dalvinia.net.http;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.ReplayContext;

/**
 * Keeps the content of a response during a load test only when something will look at it: an
 * extractor that reads content, a validator or post-processor, or the saving of error pages for
 * a failed response.
 */
public class OptimizedSaveDelegate implements ContentSaveDelegate
{
    public OptimizedSaveDelegate(UserState state, ReplayContext context)
    {
        _state = state;
        _context = context;
    }

    @Override
    public boolean checkSaveContentFor(HttpTransaction txn, HttpResponse response)
    {
        if (txn == null)
            return true;
        if (txn.getValidators().size() > 0)
            return true;
        if (txn.getPostProcessors().size() > 0)
            return true;
        for (int i = txn.getExtractors().size() - 1; i >= 0; i--)
        {
            HttpExtractor extractor = txn.getExtractors().getExtractor(i);
            if (extractor != null && extractor.requiresContent())
                return true;
        }
        if (response != null && _context != null && _context.isErrorPageSavingEnabled())
        {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400)
                return true;
        }
        return false;
    }

    /**
     * Returns the state of the user whose content is judged.
     */
    public UserState getUserState()
    {
        return _state;
    }

    private final UserState _state;
    private final ReplayContext _context;
}
