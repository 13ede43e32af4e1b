/*
 * Builds the sign-in form and connects it to the app's login start. The static handler can be sent
 * a request to show the form at any time. It either fills and focuses the live form now or leaves
 * focusPending, which onViewCreated applies later. onDestroyView nulls the views, so a request
 * that arrives while no view exists is deferred rather than applied to a detached view. signIn
 * checks both fields, stores them and only then messages TalvoLio.handler.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.newbraz.p2p.R;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.bs.BSConfig;

import app.player.PlayerHandler;
import util.FileUtils;

/**
 * First tab of the user page: user and password fields and a sign-in button. The button stores
 * both under BSConfig.userKey / passKey and sends MSG_ACTION_START_LOGIN to TalvoLio.handler,
 * whose login reads them back.
 */
public class LoginFragment extends Fragment
{
    /**
     * The only message code the handler reacts to; any other code is ignored.
     */
    public static final int MSG_SHOW_FORM = 11;

    /** The form that message 11 shows; the most recently created one. */
    @SuppressLint("StaticFieldLeak")
    public static LoginFragment current;

    /**
     * Created with the class, because PlayerHandler sends message 11 as soon as the start finds
     * no stored account, which can be before the user page has built this tab. A message that
     * comes before the form exists is kept as focusPending and applied when the form is built.
     */
    public static Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            if (msg.what != MSG_SHOW_FORM)
                return;
            // formLayout is null before onCreateView and after onDestroyView, so both checks are
            // needed before the views can be touched.
            if (current != null && current.formLayout != null)
                current.showForm();
            else
                focusPending = true;
        }
    };

    public static boolean focusPending = false;

    public View formLayout;
    public EditText userEdit;
    public EditText passEdit;
    public Button loginButton;

    public LoginFragment()
    {
        // Each new instance replaces the previous one as the target of the static handler.
        current = this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        formLayout = view.findViewById(R.id.login_form);
        userEdit = view.findViewById(R.id.login_user);
        passEdit = view.findViewById(R.id.login_password);
        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signIn();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A request that arrived before this view existed is applied here, once every field has
        // been looked up.
        if (focusPending)
            showForm();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Nulling the views makes the handler defer later requests instead of acting on views that
        // are no longer shown.
        formLayout = null;
        userEdit = null;
        passEdit = null;
        loginButton = null;
    }

    /**
     * Shows the form with the stored account filled in and focuses the first empty field, or the
     * button when both are filled.
     */
    public void showForm()
    {
        // The flag is cleared first, so a request that was served is not repeated on the next
        // onViewCreated.
        focusPending = false;
        formLayout.setVisibility(View.VISIBLE);
        // A missing stored value fills the field with "".
        userEdit.setText(FileUtils.readString(BSConfig.userKey, ""));
        passEdit.setText(FileUtils.readString(BSConfig.passKey, ""));
        // For example, a stored user "ana" with no stored password puts the focus on the password
        // field. If both are stored, the button gets it.
        View target = loginButton;
        if (userEdit.getText().length() == 0)
            target = userEdit;
        else if (passEdit.getText().length() == 0)
            target = passEdit;
        target.requestFocus();
        // requestFocusFromTouch also moves the focus when the device is in touch mode, where
        // requestFocus alone may not.
        target.requestFocusFromTouch();
    }

    /**
     * Stores what was typed and starts the sign-in. Empty fields focus themselves instead.
     */
    public void signIn()
    {
        // Only the user name is trimmed, so "  ana " is stored as "ana", while spaces in the
        // password are kept.
        String user = userEdit.getText().toString().trim();
        String pass = passEdit.getText().toString();
        if (user.isEmpty())
        {
            userEdit.requestFocus();
            return;
        }
        if (pass.isEmpty())
        {
            passEdit.requestFocus();
            return;
        }
        // Both values are written before the message is sent, so the login that reads them back
        // sees what was just typed.
        FileUtils.putString(BSConfig.userKey, user);
        FileUtils.putString(BSConfig.passKey, pass);
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_START_LOGIN);
    }
}
