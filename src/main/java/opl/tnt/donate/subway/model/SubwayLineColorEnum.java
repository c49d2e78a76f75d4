package opl.tnt.donate.subway.model;

import android.graphics.Color;

/**
 * The colour of each subway line, with a text colour that reads on it.
 */
public enum SubwayLineColorEnum {
	YONGE_UNIVERSITY_SPADINA("#FFCB0C", Color.BLACK),
	BLOOR_DANFORTH("#00923F", Color.WHITE),
	SCARBOROUGH_RT("#0082C9", Color.WHITE),
	SHEPPHARD("#A21A68", Color.WHITE);

	private final int backGroundColor;
	private final int textColor;

	SubwayLineColorEnum(String backGroundColor, int textColor) {
		this.backGroundColor = Color.parseColor(backGroundColor);
		this.textColor = textColor;
	}

	public int getBackGroundColor() {
		return backGroundColor;
	}

	public int getTextColor() {
		return textColor;
	}
}
