package com.galvidex.android.model;

import java.io.Serializable;

/**
 * A citizenship the profile can pick, as citizenship/list sends it.
 */
public class Citizenship implements Serializable {
	private static final long serialVersionUID = -6047153994827146327L;

	private final long id;
	private final String title;

	public Citizenship(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
