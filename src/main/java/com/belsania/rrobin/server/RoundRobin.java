package com.belsania.rrobin.server;

/**
 * Base class for Sequential Round Robin Pool implementations,must implement getInstance method
 * <p>Complete list of pool implementations included:
 * <ul>
 * <li><code>SequentialRoundRobin</code> - RoundRobin Pool Implementation
 */
public abstract class RoundRobin  {

}
