package com.syrefen.burung.merpati.dara;

/** The PLAYER_TYPE extra carries ordinal(): 0 = STREAM. */
public enum PlayerType { STREAM }
