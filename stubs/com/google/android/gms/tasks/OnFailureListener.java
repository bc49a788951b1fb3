/* Stand-in for Google Play services' OnFailureListener (outside code that can't be had here). */
package com.google.android.gms.tasks;

public interface OnFailureListener { void onFailure(Exception e); }
