package com.google.ads.consent;

/** Stand-in of the ad consent library's status. */
public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
