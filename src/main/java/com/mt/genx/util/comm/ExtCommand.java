package com.mt.genx.util.comm;

/**
 * A command that also bounds the time between two characters of its reply.
 */
public interface ExtCommand extends Command
{
    /**
     * @return the longest wait for the next character of a started reply, in
     *         milliseconds; 0 for no bound but the command timeout.
     */
    int getCharTimeout();
}
