/*
 * Lets a done action be set in call form, delegating to MessageDialog.onDone.
 */
package org.vd.dragon.dialog

fun onDone(dialog: MessageDialog, action: () -> Unit): MessageDialog = dialog.onDone(action)
