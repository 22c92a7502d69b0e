package com.dalvinia.net.http;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.trainer.playback.ReplayContext;

/**
 * The settings under which one virtual user plays its testcase: its network context, how it is
 * driven (play and replay mode), its think times and repeat delay.
 */
public class UserContext
{
    public UserContext(NetworkContext network_context, ReplayMode replay_mode)
    {
        _network_context = network_context;
        _replay_mode = replay_mode;
    }

    public NetworkContext getNetworkContext()
    {
        return _network_context;
    }

    public ReplayMode getReplayMode()
    {
        return _replay_mode;
    }

    public void setReplayMode(ReplayMode mode)
    {
        _replay_mode = mode;
    }

    public PlayMode getPlayMode()
    {
        return _play_mode;
    }

    public void setPlayMode(PlayMode mode)
    {
        _play_mode = mode;
    }

    public ThinkTimeGenerator getThinkTimeGenerator()
    {
        return _think_time_generator;
    }

    public void setThinkTimeGenerator(ThinkTimeGenerator generator)
    {
        _think_time_generator = generator;
    }

    /**
     * Returns when the other URLs of a page start: 0 one after another, 1 once the page
     * transaction has completed, 2 once it has started.
     */
    public int getParallelMode()
    {
        return _parallel_mode;
    }

    public void setParallelMode(int mode)
    {
        _parallel_mode = mode;
    }

    /**
     * Returns the delay (ms) between two runs of the testcase.
     */
    public int getBcRepeatDelay()
    {
        return _bc_repeat_delay;
    }

    public void setBcRepeatDelay(int ms)
    {
        _bc_repeat_delay = ms;
    }

    public ReplayContext getReplayContext()
    {
        return _replay_context;
    }

    public void setReplayContext(ReplayContext context)
    {
        _replay_context = context;
    }

    /**
     * Tests whether redirects are followed to the location the server gives during playback,
     * rather than to the recorded one.
     */
    public boolean getDynamicRedirectSupport()
    {
        return _dynamic_redirect_support;
    }

    public void setDynamicRedirectSupport(boolean support)
    {
        _dynamic_redirect_support = support;
    }

    public boolean getResetHostnameCacheOnBcRepeat()
    {
        return _reset_hostname_cache;
    }

    public void setResetHostnameCacheOnBcRepeat(boolean reset)
    {
        _reset_hostname_cache = reset;
    }

    private final NetworkContext _network_context;
    private ReplayMode _replay_mode;
    private volatile PlayMode _play_mode = PlayMode.FOREVER;
    private ThinkTimeGenerator _think_time_generator = ThinkTimeGenerator.getDefaultGenerator();
    private int _parallel_mode = 0;
    private int _bc_repeat_delay = 0;
    private ReplayContext _replay_context;
    private boolean _dynamic_redirect_support = false;
    private boolean _reset_hostname_cache = false;
}
