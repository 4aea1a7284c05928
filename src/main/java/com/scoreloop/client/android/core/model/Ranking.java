package com.scoreloop.client.android.core.model;

/**
 * A score's place in a loaded score list, handed with the score to the list's item delegate.
 */
public class Ranking {
}
