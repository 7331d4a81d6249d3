package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Serializable base for a music choice; both stream accessors return null here. Changing
 * serialVersionUID makes entries serialized earlier fail to deserialize.
 */
public abstract class AbsMusicEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String name;
	/**
	 * Stays -1 until setLengthSec stores a length.
	 */
	private int lengthSec = -1;
	private boolean verified;
	
	public AbsMusicEntry(String name) {
		this.name = name;
	}
	
	/**
	 * Should return actual audio stream for normal AbsMusicEntry implementations - AbsMusicEntry returns null
	 */
	public FileInputStream openStream() throws IOException {
		return null;
	}
	
	/**
	 * Should return EpidemicSound track, AbsMusicEntry implementation returns null
	 */
	public EpidemicTrack getEpidemicTrack(Context context) {
		return null;
	}

	public int getLengthSec() {
		return lengthSec;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Key under which this entry's saved length is stored.
	 */
	public String getKey() {
		return name;
	}
	
	public boolean isVerified() {
		return verified;
	}
	
	public void setLengthSec(int lengthSec) {
		this.lengthSec = lengthSec;
	}
	
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
