/*
 * Single-choice dialog for the update interval. The caller passes the currently selected index
 * through newInstance, and the rows come from the updateSettings array. A tap sends the chosen
 * index back to the target fragment as an extra under the same key, then closes the dialog. The
 * caller must set a target fragment and request code, because onClick reads both.
 */
package ru.brineria.pogodawife.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ru.brineria.pogodawife.R;

// выбор интервала обновления погоды
public class DialogUpdate extends DialogFragment {
    /**
     * Serves as both the argument key and the result extra key, so the target reads the chosen
     * index under this name.
     */
    private static final String EXTRA_NUMBER_ITEM = "ru.brineria.pogodawife.number_item";

    public static DialogUpdate newInstance(int numberItem) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_NUMBER_ITEM, numberItem);

        DialogUpdate dialog = new DialogUpdate();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int numberItem = getArguments().getInt(EXTRA_NUMBER_ITEM);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.config_update_title)
                .setSingleChoiceItems(R.array.updateSettings, numberItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra(EXTRA_NUMBER_ITEM, which);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.config_update_cancel, null)
                .create();
    }
}
