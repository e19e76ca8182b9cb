package com.mivorio.dev325277.app455805;

/**
 * How audio is played: STREAM plays it straight from its source.
 */
enum StreamType {
    STREAM
}
