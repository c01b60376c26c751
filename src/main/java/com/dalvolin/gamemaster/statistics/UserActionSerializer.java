package com.dalvolin.gamemaster.statistics;

/**
 * Turns recorded user actions into report bodies for UserActionManager. This program records no
 * actions, so it has nothing to serialize yet and no members.
 */
public class UserActionSerializer {
}
