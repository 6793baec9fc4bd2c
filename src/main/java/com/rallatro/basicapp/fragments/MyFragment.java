/*
 * Empty base class for the app's section fragments; it adds nothing to Fragment.
 */
package com.rallatro.basicapp.fragments;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {
}
