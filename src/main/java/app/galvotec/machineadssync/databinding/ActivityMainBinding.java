/*
 * Wraps the main screen's view tree and exposes its ten widgets as typed fields, so callers skip
 * repeated lookups. Both inflate overloads load the activity_main layout and pass its root to
 * bind. bind finds each widget by resource id under that root. If any widget is absent, bind
 * throws instead of returning a partly filled object, so every public widget field of a returned
 * instance is non-null. The root passed to bind must be a ScrollView, because bind casts it.
 */
package app.galvotec.machineadssync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.galvotec.machineadssync.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    /**
     * Each widget field is set once, in the constructor called from bind, and refers to a view
     * inside rootView's tree.
     */
    public final CheckBox bootEnabledCheckbox;
    public final EditText intervalMinutesInput;
    public final TextView logText;
    public final EditText mainAppPackageInput;
    public final EditText manifestUrlInput;
    public final Button openMainAppButton;
    public final Button saveButton;
    public final TextView statusText;
    public final Button syncButton;
    public final EditText targetRootInput;

    private ActivityMainBinding(
        @NonNull ScrollView rootView,
        @NonNull CheckBox bootEnabledCheckbox,
        @NonNull EditText intervalMinutesInput,
        @NonNull TextView logText,
        @NonNull EditText mainAppPackageInput,
        @NonNull EditText manifestUrlInput,
        @NonNull Button openMainAppButton,
        @NonNull Button saveButton,
        @NonNull TextView statusText,
        @NonNull Button syncButton,
        @NonNull EditText targetRootInput
    ) {
        this.rootView = rootView;
        this.bootEnabledCheckbox = bootEnabledCheckbox;
        this.intervalMinutesInput = intervalMinutesInput;
        this.logText = logText;
        this.mainAppPackageInput = mainAppPackageInput;
        this.manifestUrlInput = manifestUrlInput;
        this.openMainAppButton = openMainAppButton;
        this.saveButton = saveButton;
        this.statusText = statusText;
        this.syncButton = syncButton;
        this.targetRootInput = targetRootInput;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so no container supplies layout params to the root and nothing
        // is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent,
        boolean attachToParent
    ) {
        // The layout is inflated with attachToRoot false and then added by hand, so root is the
        // layout's own root and not the parent, which is what bind needs. When attachToParent is
        // true, parent must be non-null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is declared outside the labeled block so that after a break it still holds the
        // resource id of the first widget not found. The exception message uses that id.
        int id;
        // Lookups run in a fixed order and the first miss breaks out. For example, if logText is
        // absent, the two widgets before it were found, the later ones are never searched, and the
        // message names logText's resource.
        missingId: {
            id = R.id.bootEnabledCheckbox;
            CheckBox bootEnabledCheckbox = ViewBindings.findChildViewById(rootView, id);
            if (bootEnabledCheckbox == null) {
                break missingId;
            }

            id = R.id.intervalMinutesInput;
            EditText intervalMinutesInput = ViewBindings.findChildViewById(rootView, id);
            if (intervalMinutesInput == null) {
                break missingId;
            }

            id = R.id.logText;
            TextView logText = ViewBindings.findChildViewById(rootView, id);
            if (logText == null) {
                break missingId;
            }

            id = R.id.mainAppPackageInput;
            EditText mainAppPackageInput = ViewBindings.findChildViewById(rootView, id);
            if (mainAppPackageInput == null) {
                break missingId;
            }

            id = R.id.manifestUrlInput;
            EditText manifestUrlInput = ViewBindings.findChildViewById(rootView, id);
            if (manifestUrlInput == null) {
                break missingId;
            }

            id = R.id.openMainAppButton;
            Button openMainAppButton = ViewBindings.findChildViewById(rootView, id);
            if (openMainAppButton == null) {
                break missingId;
            }

            id = R.id.saveButton;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.syncButton;
            Button syncButton = ViewBindings.findChildViewById(rootView, id);
            if (syncButton == null) {
                break missingId;
            }

            id = R.id.targetRootInput;
            EditText targetRootInput = ViewBindings.findChildViewById(rootView, id);
            if (targetRootInput == null) {
                break missingId;
            }

            // Reached only when all ten lookups succeeded. The cast throws ClassCastException if
            // the given root is not a ScrollView.
            return new ActivityMainBinding(
                (ScrollView) rootView,
                bootEnabledCheckbox,
                intervalMinutesInput,
                logText,
                mainAppPackageInput,
                manifestUrlInput,
                openMainAppButton,
                saveButton,
                statusText,
                syncButton,
                targetRootInput
            );
        }
        // getResourceName turns the numeric id into a readable package:type/entry name, so the
        // message identifies which widget is missing.
        throw new NullPointerException(
            "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id))
        );
    }
}
