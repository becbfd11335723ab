package com.sollavo.core.models;

/**
 * The user's rating of a show, a song or a station; UNLIKE and UNDISLIKE take a rating back.
 */
public enum Rating {
    LIKE, UNLIKE, DISLIKE, UNDISLIKE
}
