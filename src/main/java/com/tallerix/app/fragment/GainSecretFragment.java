/*
 * Reuses the all-achievements list, with achieveType set to 秘密.
 */
package com.tallerix.app.fragment;

/**
 * 秘密：和全部页一样，只列秘密类的成就
 */
public class GainSecretFragment extends GainAllFragment {

	public GainSecretFragment() {
		achieveType = "秘密";
	}
}
