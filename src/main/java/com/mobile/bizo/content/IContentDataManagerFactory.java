/*
 * Builds a ContentHelper's ConfigDataManager; Serializable because the helper writes it into its
 * parcel with writeSerializable.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

public interface IContentDataManagerFactory extends Serializable {
	public ConfigDataManager createConfigDataManager(Application app);
}
