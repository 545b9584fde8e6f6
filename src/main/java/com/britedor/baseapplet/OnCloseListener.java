/*
 * Callback interface with one method, called with no arguments on close.
 */
package com.britedor.baseapplet;

interface OnCloseListener {
    void onClose();
}
