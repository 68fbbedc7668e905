package com.calmetro.bangtabs;

import android.support.v4.app.ListFragment;

/**
 * The support ListFragment that the app's list screens extend.
 */
public class BaseListFragment extends ListFragment {
}
