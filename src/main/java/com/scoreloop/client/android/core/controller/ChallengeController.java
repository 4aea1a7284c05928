package com.scoreloop.client.android.core.controller;

/**
 * Controller for challenges; only its type is named here, by ChallengeControllerObserver.
 */
public class ChallengeController {
}
