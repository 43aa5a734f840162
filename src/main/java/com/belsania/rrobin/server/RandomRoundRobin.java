/*
 * Declares a public class with no fields, methods or state of its own.
 */
package com.belsania.rrobin.server;

public class RandomRoundRobin {
}
