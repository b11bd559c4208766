/*
 * Names the stages of loading, expanding and saving a playlist with their outcomes; renaming a
 * constant changes its stored string.
 */
package com.belbevex.nellakharismaalbum;

/**
 * The states PlaylistManager goes through and keeps in shared preferences by name.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
