package org.apache.shenyu.common.metrics;

/**
 * Receives one immutable record for each terminal MCP tool-call outcome, across SUCCESS, every
 * agent-defined failure, and cancellation. Implementations must not retain mutable references
 * to inputs and must keep failures isolated from the caller's response path.
 */
@FunctionalInterface
public interface AgentMcpTerminalObserver {

    /**
     * Record an already scoped MCP outcome exactly once.
     *
     * @param event immutable non-null metadata; never tool arguments or result payloads
     */
    void record(AgentMcpTerminalEvent event);
}
