/*
 * Single-method callback that lets a caller ask for a switch to a numbered page.
 */
package com.garvirex.snapsave.util.fragment;

public interface FragmentPageChangeCallback {
    void changePage(int pageNumber);
}
