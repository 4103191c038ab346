/*
 * Shows an indeterminate progress dialog with the search message. It sets no buttons, so whoever
 * adds the dialog must also dismiss it.
 */
package ru.brineria.pogodawife.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import ru.brineria.pogodawife.R;

// ожидание, пока идет поиск городов
public class DialogProgress extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getString(R.string.dialog_search));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
