/*
 * Shows and edits the signed-in user's profile: name, phone, birth year, citizenship, gender and
 * photo. onCreateView binds the widgets and wires their listeners. onViewCreated fills the form
 * from the locally stored User, then refills it when the asynchronous server request answers. The
 * fields gender, currentYear and currentCitizenship hold the choices that save() sends, and only
 * updateForm and the pickers change them. The save button validates the form, then save() stores
 * the user locally and posts it together with any image path the host activity holds; update()
 * lets the host show a freshly picked bitmap.
 */
package com.galvidex.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.galvidex.android.App;
import com.galvidex.android.R;
import com.galvidex.android.SelectImageActivity;
import com.galvidex.android.api.Auth;
import com.galvidex.android.api.GalvidexRestClient;
import com.galvidex.android.helpers.ImageHelper;
import com.galvidex.android.model.Citizenship;
import com.galvidex.android.model.User;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.views.DialogFabric;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    /**
     * Tapping this box opens the citizenship picker through the shared click listener.
     */
    private FrameLayout citizenshipBox;
    /**
     * Required-field marker beside the first name, hidden by its watcher while the field has text.
     */
    private View firstnamePoint;

    /**
     * The User that updateForm last copied into the form: first the locally stored one, then the
     * one parsed from the server reply.
     */
    User user;
    /**
     * This is the gender sent by save(). It follows the user shown and the gender label clicked.
     */
    private User.Gender gender = User.Gender.MALE;
    /**
     * YEAR_NONE means no birth year chosen yet. The save checks test for exactly this value.
     */
    private int currentYear = User.YEAR_NONE;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RequestParams params = new RequestParams();
        params.put("auth_token", Auth.getInstance().getAccessToken());
        // The request runs asynchronously, so the stored user set below is normally on screen
        // before this reply replaces it.
        GalvidexRestClient.get("mobileuser/profile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                JSONObject json;
                try {
                    // Every field lives under "vars". A missing key or a wrong type throws
                    // JSONException, which is only printed; updateForm is then skipped, so the
                    // form keeps its earlier values even though user may already point to the
                    // partly filled new object.
                    json = new JSONObject(response).getJSONObject("vars");
                    user = new User(json.getString("firstname"), json.getString("lastname"));
                    user.setBirthYear(json.getInt("birthday"));
                    user.setEmail(json.getString("email"));
                    user.setPhone(json.getString("phone"));
                    user.setImageUrl(json.getString("image"));
                    // Looks up citizenship_id in the cached list. If nothing matches, or the list
                    // is empty, setCitizenship is not called.
                    for (Citizenship c : VacancyManagerEx.getInstance().getCitizenshipList()) {
                        if (json.getLong("citizenship_id") == c.getId()) {
                            user.setCitizenship(c);
                            break;
                        }
                    }
                    // Any gender code other than MALE's or FEMALE's value is treated as MALE.
                    if (json.getInt("gender") == User.Gender.MALE.value) {
                        user.setGender(User.Gender.MALE);
                    } else if (json.getInt("gender") == User.Gender.FEMALE.value) {
                        user.setGender(User.Gender.FEMALE);
                    } else {
                        user.setGender(User.Gender.MALE);
                    }
                    updateForm();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        user = User.getUser();
        updateForm();
    }

    /**
     * Copies user into the widgets and into the gender, year and citizenship choices. Name and
     * phone are always overwritten. Year, citizenship and photo are updated only when user has
     * usable values, so an earlier choice can survive a refill.
     */
    private void updateForm() {
        firstname.setText(user.getFirstname());
        lastname.setText(user.getLastname());
        phone.setText(user.getPhone());
        // A birth year of 0 or less counts as missing. currentYear then stays at its previous
        // value, YEAR_NONE if none was picked, and save asks for a year.
        if (user.getBirthYear() > 0) {
            currentYear = user.getBirthYear();
            year.setText(Integer.toString(user.getBirthYear()));
            yearPoint.setVisibility(View.GONE);
        }
        // A null citizenship, or one with id 0, keeps the current choice: the first list entry set
        // in onCreateView, or a later pick.
        if (user.getCitizenship() != null && user.getCitizenship().getId() != 0) {
            currentCitizenship = user.getCitizenship();
            citizenship.setText(currentCitizenship.getTitle());
        }
        // A non-empty URL loads its 2X variant with disc caching. The listener rounds the corners
        // with radius 4, or shows the placeholder when no bitmap arrives.
        if (user.getImageUrl() != null && user.getImageUrl().length() > 0) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisc()
                    .build();
            ImageLoader.getInstance().displayImage(
                    ImageHelper.getUrl2X(user.getImageUrl()),
                    photo,
                    options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                photo.setImageBitmap(ImageHelper.getRoundedCornerBitmap(loadedImage, 4));
                            } else {
                                photo.setImageResource(R.drawable.profile_photo_placeholder);
                            }
                        }
                    });
        } else {
            // Cancels any load still bound to photo, so a late image from an earlier URL cannot
            // cover the placeholder.
            ImageLoader.getInstance().cancelDisplayTask(photo);
            photo.setImageResource(R.drawable.profile_photo_placeholder);
        }

        // The labels and the gender that save() sends follow the user; UNKNOWN counts as MALE.
        if (user.getGender() == User.Gender.FEMALE) {
            gender = User.Gender.FEMALE;
            male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_male_gray, 0, 0, 0);
            female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_female, 0, 0, 0);
            male.setTextColor(App.getInstance().getResources().getColor(R.color.profile_gray_light));
            female.setTextColor(App.getInstance().getResources().getColor(R.color.profile_pink));
        } else {
            gender = User.Gender.MALE;
            male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_male, 0, 0, 0);
            female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_female_gray, 0, 0, 0);
            male.setTextColor(App.getInstance().getResources().getColor(R.color.profile_blue));
            female.setTextColor(App.getInstance().getResources().getColor(R.color.profile_gray_light));
        }
    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_profile, null);

        male = (TextView) root.findViewById(R.id.gender_male);
        female = (TextView) root.findViewById(R.id.gender_female);
        phone = (EditText) root.findViewById(R.id.phone);
        lastname = (EditText) root.findViewById(R.id.lastname);
        firstname = (EditText) root.findViewById(R.id.firstname);
        firstnameHint = (TextView) root.findViewById(R.id.firstnameHint);
        lastnameHint = (TextView) root.findViewById(R.id.lastnameHint);
        phoneHint = (TextView) root.findViewById(R.id.phoneHint);
        save = (Button) root.findViewById(R.id.save);
        photo = (ImageButton) root.findViewById(R.id.photo);
        firstnamePoint = root.findViewById(R.id.firstname_required_input);
        lastnamePoint = root.findViewById(R.id.lastname_required_input);
        phonePoint = root.findViewById(R.id.phone_required_input);
        yearPoint = root.findViewById(R.id.year_required_input);
        yearBox = (FrameLayout) root.findViewById(R.id.yearBox);
        citizenshipBox = (FrameLayout) root.findViewById(R.id.citizenshipBox);

        year = (TextView) root.findViewById(R.id.year);
        citizenship = (TextView) root.findViewById(R.id.citizenship);

        // Defaults the citizenship to the first cached entry, so save() sends one even if the user
        // never opens the picker. With an empty list it stays null, and save() then leaves
        // citizenship off the new User.
        if (VacancyManagerEx.getInstance().getCitizenshipList().size() > 0) {
            currentCitizenship = VacancyManagerEx.getInstance().getCitizenshipList().get(0);
            citizenship.setText(currentCitizenship.getTitle());
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure wins. All four fields empty gives the
                // combined message. Otherwise the phone needs at least 9 characters, so with names
                // filled in, "12345678" (8 chars) shows the phone alert. Citizenship and gender
                // are not checked.
                if (phone.length() == 0 && lastname.length() == 0 && firstname.length() == 0 && currentYear == User.YEAR_NONE) {
                    error(R.string.alert_all_fields_requried);
                } else if (phone.length() < 9) {
                    error(R.string.alert_phone);
                } else if (lastname.length() == 0) {
                    error(R.string.alert_lastname);
                } else if (firstname.length() == 0) {
                    error(R.string.alert_firstname);
                } else if (currentYear == User.YEAR_NONE) {
                    error(R.string.alert_birthyear);
                } else {
                    save();
                }
            }
        });

        // This watcher and the two below hide the hint and the required marker while their field
        // has text, and show them again once it is cleared.
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneHint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
                phonePoint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lastname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastnameHint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
                lastnamePoint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        firstname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstnameHint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
                firstnamePoint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // One listener serves five views and dispatches on the view id. The two gender branches
        // mirror the styling in updateForm, so the two must be changed together.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.gender_male:
                        gender = User.Gender.MALE;
                        male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_male, 0, 0, 0);
                        female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_female_gray, 0, 0, 0);
                        male.setTextColor(App.getInstance().getResources().getColor(R.color.profile_blue));
                        female.setTextColor(App.getInstance().getResources().getColor(R.color.profile_gray_light));
                        break;
                    case R.id.gender_female:
                        gender = User.Gender.FEMALE;
                        male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_male_gray, 0, 0, 0);
                        female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_gender_female, 0, 0, 0);
                        male.setTextColor(App.getInstance().getResources().getColor(R.color.profile_gray_light));
                        female.setTextColor(App.getInstance().getResources().getColor(R.color.profile_pink));
                        break;
                    case R.id.yearBox:
                        // A new dialog is built on each tap and kept in yearDialog so its item
                        // listener can dismiss it. The item text is parsed with parseInt, so each
                        // entry must be a plain integer string.
                        yearDialog = DialogFabric.getSelectYearsDialog(getActivity(), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (yearDialog != null)
                                    yearDialog.dismiss();
                                String current = ((DialogFabric.DialogAdapter) parent.getAdapter()).getItem(position);
                                currentYear = Integer.parseInt(current);
                                year.setText(current);
                            }
                        });
                        yearDialog.show();
                        break;
                    case R.id.citizenshipBox:
                        // Built on each tap like the year dialog. The picked Citizenship becomes
                        // currentCitizenship, which save() sends.
                        citizenshipDialog = DialogFabric.getSelectCitizenshipDialog(getActivity(), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (citizenshipDialog != null)
                                    citizenshipDialog.dismiss();
                                currentCitizenship = ((DialogFabric.CitizenshipAdapter) parent.getAdapter()).getItem(position);
                                citizenship.setText(currentCitizenship.getTitle());
                            }
                        });
                        citizenshipDialog.show();
                        break;
                    // Casts the host to SelectImageActivity, so any activity hosting this fragment
                    // must extend it. In ProfileViewPagerActivity the picked file comes back
                    // through onImageSelected.
                    case R.id.photo:
                        ((SelectImageActivity) getActivity()).selectImage();
                        break;
                }
            }
        };
        male.setOnClickListener(listener);
        female.setOnClickListener(listener);
        yearBox.setOnClickListener(listener);
        photo.setOnClickListener(listener);
        citizenshipBox.setOnClickListener(listener);

        // When the view is rebuilt after a pick, the pager activity already holds the scaled
        // bitmap, so it is shown again here.
        if (getActivity() instanceof ProfileViewPagerActivity && ((ProfileViewPagerActivity) getActivity()).getUserImageBitmap() != null)
            update(((ProfileViewPagerActivity) getActivity()).getUserImageBitmap());
        return root;
    }

    /**
     * Shows a cancelable dialog with the given message string resource and an OK button that only
     * closes it.
     */
    private void error(int res) {
        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.error)
                .setMessage(res)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * Builds a fresh User from the widgets and the three choice fields rather than editing user.
     * It stores that User locally before the request, so the local copy changes even if the post
     * fails.
     */
    private void save() {
        // Сохраняем


        final User u = new User(firstname.getText().toString(), lastname.getText().toString());
        u.setGender(gender);
        u.setPhone(phone.getText().toString());
        u.setBirthYear(currentYear);
        if (currentCitizenship != null)
            u.setCitizenship(currentCitizenship);
        User.storeUser(u);

        RequestParams params = new RequestParams();
        params.put("auth_token", Auth.getInstance().getAccessToken());
        // Takes the image path from whichever host activity has one. FileNotFoundException is only
        // printed, and the profile is then posted without an image.
        if (getActivity() instanceof ProfileViewPagerActivity && ((ProfileViewPagerActivity) getActivity()).getUserImagePath() != null) {
            try {
                params.put("image", new File(((ProfileViewPagerActivity) getActivity()).getUserImagePath()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (getActivity() instanceof EditProfileActivity && ((EditProfileActivity) getActivity()).getUserImagePath() != null) {
            try {
                params.put("image", new File(((EditProfileActivity) getActivity()).getUserImagePath()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        u.prepareParams(params);
        // The request goes to the same path as the GET in onViewCreated, this time as a POST.
        GalvidexRestClient.post("mobileuser/profile", params, new AsyncHttpResponseHandler() {
            private ProgressDialog progress;

            @Override
            public void onStart() {
                super.onStart();
                // The progress dialog opened here is closed in onFinish, which the client calls
                // after success and after failure.
                progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                JSONObject json;
                try {
                    json = new JSONObject(response).getJSONObject("vars");
                    // Stores the user a second time, now with the server's image URL. Inside
                    // EditProfileActivity the screen closes on success; in the pager the form
                    // stays open. A JSON error keeps the earlier stored copy without the URL.
                    u.setImageUrl(json.getString("image"));
                    User.storeUser(u);
                    if (getActivity() instanceof EditProfileActivity) {
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Any exception thrown while dismissing is ignored.
                try {
                    progress.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    private TextView male, female, year, citizenship;
    private Button save;
    private ImageButton photo;
    private EditText phone;
    private EditText lastname;
    private EditText firstname;
    private TextView firstnameHint;
    private TextView lastnameHint;
    private TextView phoneHint;
    private View lastnamePoint;
    private View phonePoint;
    private View yearPoint;
    private FrameLayout yearBox;


    private AlertDialog yearDialog, citizenshipDialog;
    private Citizenship currentCitizenship;
    public static final String EXTRA_FILENAME = "filename";

    /**
     * Draws the bitmap 200 ms later on the photo view, with corners rounded at radius 4. photo
     * must already be bound, so call this only after onCreateView.
     */
    public void update(final Bitmap bitmap) {
        photo.postDelayed(new Runnable() {
            @Override
            public void run() {
                photo.setImageBitmap(ImageHelper.getRoundedCornerBitmap(bitmap, 4));
            }
        }, 200);
    }
}
