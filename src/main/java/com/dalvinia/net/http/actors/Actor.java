package com.dalvinia.net.http.actors;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.util.Set;

/**
 * Something configured on a transaction that acts during playback (filter, extractor,
 * validator, post-processor) and may read data sources.
 */
public interface Actor
{
    /**
     * Returns the data sources the actor reads, or null/empty if it reads none.
     */
    Set<DataSource<Http>> getDependencies();

    /**
     * Returns the actor with its data sources replaced as the context says (this actor itself if
     * nothing changes).
     */
    Actor replaceReferences(DataSourceReplacementContext references);
}
