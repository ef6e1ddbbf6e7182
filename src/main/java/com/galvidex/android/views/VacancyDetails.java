/*
 * Shows one vacancy in a detail card and lets the user mark it as a favourite or send a response.
 * onFinishInflate looks up the child views and wires the click handlers, so it must run before
 * bind, which fills the card from a Vacancy and resets the flip state for it. The favourite and
 * response buttons are stacked faces turned by a 3D flip in applyRotation; each tap flips at once
 * and then sends a POST to add or a DELETE to remove. Only a successful reply toggles the flag on
 * the vacancy and on the entry with the same id held by VacancyManagerEx. isFirstViewFavorite and
 * isFirstViewResponse record which face the next flip animates, and animateMidleBox slides the
 * lower boxes to open or close room for the response label.
 */
package com.galvidex.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalin.utils.DIPConvertor;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.galvidex.android.R;
import com.galvidex.android.api.Auth;
import com.galvidex.android.api.GalvidexRestClient;
import com.galvidex.android.helpers.ImageHelper;
import com.galvidex.android.model.User;
import com.galvidex.android.model.Vacancy;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.ui.EditProfileActivity;
import com.galvidex.android.ui.MapSingleActivity;
import com.galvidex.android.views.flip3d.DisplayNextView;
import com.galvidex.android.views.flip3d.Flip3dAnimation;

public class VacancyDetails extends RelativeLayout {

    private TextView title;
    private TextView salaryLabel;
    private TextView charge;
    private TextView bonus;
    private TextView shedule;
    private TextView worktime;
    private TextView address;

    /**
     * favourite1 is the front face and favourite2 the back face of the favourite button; bind
     * gives them opposite states so a flip reveals the other one.
     */
    private TextView favourite1;
    private TextView favourite2;
    /**
     * Faces of the response button: response1 is the front, response2 a thanks face shown for 1500
     * ms after a new response, and response3 the face for a vacancy already responded to.
     */
    private TextView response1;
    private TextView response2;
    private TextView response3;

    private FrameLayout middleBox;
    private FrameLayout responseBox;
    private RelativeLayout headerBox;
    private LinearLayout bottomBox;
    private ImageView logo;
    private Vacancy vacancy;

    /**
     * True while the next flip should animate the first face passed to applyRotation; each tap
     * inverts the flag and bind sets both back to true.
     */
    private boolean isFirstViewFavorite = true;
    private boolean isFirstViewResponse = true;
    /**
     * Set while the thanks face is showing after a new response; taps on response1 do nothing
     * until the delayed flip clears it.
     */
    private boolean isThanksNow = false;

    private TextView responseLabel;

    public VacancyDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        favourite1 = (TextView) findViewById(R.id.add_in_favorite);
        favourite2 = (TextView) findViewById(R.id.remove_from_favorite);
        response1 = (TextView) findViewById(R.id.response1);
        response2 = (TextView) findViewById(R.id.response2);
        response3 = (TextView) findViewById(R.id.response3);
        title = (TextView) findViewById(R.id.title);
        salaryLabel = (TextView) findViewById(R.id.salaryLabel);
        charge = (TextView) findViewById(R.id.charge);
        bonus = (TextView) findViewById(R.id.bonus);
        shedule = (TextView) findViewById(R.id.shedule);
        worktime = (TextView) findViewById(R.id.worktime);
        address = (TextView) findViewById(R.id.address);
        responseLabel = (TextView) findViewById(R.id.responseSendLabel);
        middleBox = (FrameLayout) findViewById(R.id.middleBox);
        responseBox = (FrameLayout) findViewById(R.id.responseBox);
        bottomBox = (LinearLayout) findViewById(R.id.bottomBox);
        headerBox = (RelativeLayout) findViewById(R.id.headerBox);
        logo = (ImageView) findViewById(R.id.logo);

        // Tapping the header opens the map screen for this vacancy, passed under the extra key
        // extra_vacancy; vacancy stays null until bind has run.
        headerBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MapSingleActivity.class);
                intent.putExtra("extra_vacancy", vacancy);
                getContext().startActivity(intent);
            }
        });


        favourite1.setOnClickListener(new OnClickListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onClick(View view) {
                // The flip runs before the request is sent, so the face changes at once; the end
                // angle is -90 for a current favourite and 90 otherwise.
                applyRotation(isFirstViewFavorite, 0, vacancy.getIsFavorite() ? -90 : 90, favourite1, favourite2, 250);
                isFirstViewFavorite = !isFirstViewFavorite;

                final AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        // Only here does the flag change, so the request branch below reads the
                        // state from before the tap; the entry VacancyManagerEx holds for the same
                        // id gets the same value.
                        vacancy.setIsFavorite(!vacancy.getIsFavorite());
                        VacancyManagerEx.getInstance().getAllVacancies().get(vacancy.getVacancyId()).setIsFavorite(vacancy.getIsFavorite());
                    }
                };

                // Already a favourite: remove with DELETE, token in the query string; otherwise
                // add with POST, token as a form param. For id 42 the paths are
                // favorites/42?auth_token=… and favorites/42.
                if (vacancy.getIsFavorite()) {
                    GalvidexRestClient.delete(String.format("favorites/%d?auth_token=%s", vacancy.getVacancyId(), Auth.getInstance().getAccessToken()), handler);

                } else {
                    RequestParams params = new RequestParams();
                    params.put("auth_token", Auth.getInstance().getAccessToken());
                    GalvidexRestClient.post(String.format("favorites/%d", vacancy.getVacancyId()), params, handler);
                }
            }
        });

        response1.setOnClickListener(new OnClickListener() {
            @SuppressLint("DefaultLocale")
			@Override
            public void onClick(View v) {
                
            	// A response needs a birth year (YEAR_NONE means unset), first name, last name and
            	// phone. If any is missing, the profile editor opens and nothing is sent.
            	User u = User.getUser();
				if (u.getBirthYear() == User.YEAR_NONE || u.getFirstname().length() == 0 || u.getLastname().length() == 0 || u.getPhone().length() == 0) {
					getContext().startActivity(new Intent(getContext(), EditProfileActivity.class));
					return;
				} 
            	
            	if (!isThanksNow) {
                    // Already responded: the flip runs on response3 when isFirstViewResponse is
                    // false, as bind leaves it, and the middle box closes. Inside this branch the
                    // end angle is always -90.
                    if (vacancy.getIsResponded()) {
                        applyRotation(isFirstViewResponse, 0, vacancy.getIsResponded() ? -90 : 90, response1, response3, 250);
                        animateMidleBox(false);
                    } else {
                        // New response: response2 turns in now, and 1500 ms later a second flip
                        // turns response2 to response3 and lets taps through again; the middle box
                        // opens at once so the label shows during the thanks face.
                        isThanksNow = true;
                        applyRotation(isFirstViewResponse, 0, vacancy.getIsResponded() ? -90 : 90, response1, response2, 250);
                        response1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Passing true makes this flip animate response2, the face the
                                // first flip turned in.
                                applyRotation(true, 0, 90, response2, response3, 250);
                                isThanksNow = false;
                            }
                        }, 1500);
                        animateMidleBox(true);
                    }
                    // Inverted in both branches, so the next tap animates the other face.
                    isFirstViewResponse = !isFirstViewResponse;

                    final AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String content) {
                            super.onSuccess(statusCode, content);
                            // As with favourites, the flag and the cached entry change only when
                            // the server replies with success.
                            vacancy.setIsResponded(!vacancy.getIsResponded());
                            VacancyManagerEx.getInstance().getAllVacancies().get(vacancy.getVacancyId()).setIsResponded(vacancy.getIsResponded());
                        }
                    };
                    // Withdraw with DELETE on vacancies/{id}/response when already responded;
                    // otherwise POST to the same path with the token as a form param.
                    if (vacancy.getIsResponded()) {
                        GalvidexRestClient.delete(String.format("vacancies/%d/response?auth_token=%s", vacancy.getVacancyId(), Auth.getInstance().getAccessToken()), handler);
                    } else {
                        RequestParams params = new RequestParams();
                        params.put("auth_token", Auth.getInstance().getAccessToken());
                        GalvidexRestClient.post(String.format("vacancies/%d/response", vacancy.getVacancyId()), params, handler);
                    }
                }
            }
        });
    }

    /**
     * Fills every field from v and puts both buttons on their front face; it may be called again
     * to reuse the view for another vacancy.
     */
    public void bind(final Vacancy v) {
        isFirstViewFavorite = true;
        isFirstViewResponse = true;
        vacancy = v;
        title.setText(v.getTitle());
        String salary;
        // A zero bound counts as missing: 0 and 0 give the unknown text, 0 and 50000 give
        // salary_to filled with 50000, 30000 and 0 give salary_from with 30000, and two nonzero
        // bounds give the range.
        if (v.getSalaryBegin() == 0 && v.getSalaryEnd() == 0)
            salary = getContext().getString(R.string.unknown);
        else if (v.getSalaryBegin() == 0) 
            salary = String.format(getContext().getString(R.string.salary_to), v.getSalaryEnd());
        else if (v.getSalaryEnd() == 0)
            salary = String.format(getContext().getString(R.string.salary_from), v.getSalaryBegin());
        else
            salary = String.format(getContext().getString(R.string.salary_segment), v.getSalaryBegin(), v.getSalaryEnd());
        salaryLabel.setText(salary);
        charge.setText(v.getResponsibility());
        bonus.setText(v.getBonus());
        address.setText(v.getAddress());
        worktime.setText(String.format(getContext().getString(R.string.worktime_format_shot), v.getWorktimeFrom(), v.getWorktimeTo()));

        // The schedule value is compared with the DropdownShedule types; a value matching none
        // leaves the text from the layout or an earlier bind.
        if (v.getScheduleType().equals(DropdownShedule.SheduleType.FLEX.value)) {
            shedule.setText(getContext().getString(R.string.segment_flex));
        } else if (v.getScheduleType().equals(DropdownShedule.SheduleType.REPLACEMENT.value)) {
            shedule.setText(getContext().getString(R.string.segment_replacement));
        } else if (v.getScheduleType().equals(DropdownShedule.SheduleType.ANY.value)) {
            shedule.setText(getContext().getString(R.string.segment_any));
        }
        // An empty image path skips loading and leaves logo as it was; resetViewBeforeLoading
        // clears the view before the new image fades in over 350 ms.
        if (v.getEmployer().getImage().length() > 0) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new FadeInBitmapDisplayer(350))
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .resetViewBeforeLoading()
                    .build();
            ImageLoader.getInstance().displayImage(ImageHelper.getUrl2X(v.getEmployer().getImage()), logo, options, null);
        }


        // The front face shows the current state and the back face the opposite one, orange with
        // the active icon for added and gray for not added, so one flip shows the state the tap
        // asks for.
        if (v.getIsFavorite()) {
            favourite1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vacancy_details_favorite_icon_a, 0, 0, 0);
            favourite1.setText(getContext().getString(R.string.added));
            favourite1.setTextColor(getContext().getResources().getColor(R.color.favorite_orange));

            favourite2.setText(getContext().getString(R.string.in_favorite));
            favourite2.setTextColor(getContext().getResources().getColor(R.color.gray));
            favourite2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vacancy_details_favorite_icon, 0, 0, 0);

        } else {
            favourite2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vacancy_details_favorite_icon_a, 0, 0, 0);
            favourite2.setText(getContext().getString(R.string.added));
            favourite2.setTextColor(getContext().getResources().getColor(R.color.favorite_orange));

            favourite1.setText(getContext().getString(R.string.in_favorite));
            favourite1.setTextColor(getContext().getResources().getColor(R.color.gray));
            favourite1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vacancy_details_favorite_icon, 0, 0, 0);
        }

        
        if (v.getIsResponded()) {
        	// Already responded: a 1 ms flip jumps to response3, and isFirstViewResponse is set to
        	// false so the next tap animates response3 instead of response1.
        	applyRotation(isFirstViewResponse, 0, vacancy.getIsResponded() ? -90 : 90, response1, response3, 1);
        	isFirstViewResponse = false;
        	responseLabel.setVisibility(View.VISIBLE);
        	// Placing the middle box below responseBox gives the label room, the same layout
        	// animateMidleBox(true) leaves after a live response.
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)middleBox.getLayoutParams();
        	params.addRule(RelativeLayout.BELOW, R.id.responseBox);
        	middleBox.setLayoutParams(params);
        } else {
        	// No response: the front face, no label, and the middle box below headerBox, whatever
        	// an earlier binding showed.
        	response1.clearAnimation();
        	response3.clearAnimation();
        	response1.setVisibility(View.VISIBLE);
        	response2.setVisibility(View.GONE);
        	response3.setVisibility(View.GONE);
        	responseLabel.setVisibility(View.GONE);
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)middleBox.getLayoutParams();
        	params.addRule(RelativeLayout.BELOW, R.id.headerBox);
        	middleBox.setLayoutParams(params);
        }
        
        // With a phone set, the label includes it and tapping the response box opens the dialer
        // with that number; ACTION_DIAL does not place the call. Without one, the label has no
        // number and a tap does nothing.
        if (v.getPhone().length() > 0) {
        	responseLabel.setText(String.format(getContext().getText(R.string.vacancy_details_response_sent_phone).toString(), v.getPhone()));
        	responseBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + v.getPhone()));
					getContext().startActivity(intent);
				}
			});
        } else {
        	responseLabel.setText(R.string.vacancy_details_response_sent);
        	responseBox.setOnClickListener(null);
        }
        
        
        
        // Hidden last so only the front favourite face shows after binding, whichever state the
        // faces were given above.
        favourite2.setVisibility(View.GONE);
    }

    /**
     * Turns a face from start to end degrees about the centre of tv1 over duration milliseconds,
     * speeding up as it goes. isFirstView picks the animated view, tv1 when true and tv2 when
     * false, and DisplayNextView receives the same flag and both views.
     */
    private void applyRotation(boolean isFirstView, float start, float end, TextView tv1, TextView tv2, int duration) {
        // Find the center of the container
        final float centerX = tv1.getWidth() / 2.0f;
        final float centerY = tv1.getHeight() / 2.0f;
        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Flip3dAnimation rotation =
                new Flip3dAnimation(start, end, centerX, centerY);
        rotation.setDuration(duration);
        // Fill-after keeps the end angle once the animation stops instead of snapping back.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(isFirstView, tv1, tv2));

        if (isFirstView)
            tv1.startAnimation(rotation);
        else
            tv2.startAnimation(rotation);
    }


    /**
     * openBox true slides the middle and bottom boxes down from 40 dp above into place and then
     * fades the response label in; false slides them up from 40 dp below and fades the label out.
     * Each step lasts 200 ms, about 400 ms in all.
     */
    private void animateMidleBox(boolean openBox) {
        Animation middleAnimation;
        if (openBox)
            middleAnimation = new TranslateAnimation(0, 0, DIPConvertor.dptopx(-40), 0);
        else
            middleAnimation = new TranslateAnimation(0, 0, DIPConvertor.dptopx(40), 0);
        middleAnimation.setFillAfter(true);
        middleAnimation.setFillBefore(false);
        middleAnimation.setDuration(200);
        middleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The anchor changes as the slide starts, below responseBox when opening and below
                // headerBox when closing, so the box jumps in the layout and the translation eases
                // it from the offset into its new place.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) middleBox.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, openBox ? R.id.responseBox : R.id.headerBox);
                middleBox.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Animation alphaAnimation;
                if (openBox)
                    alphaAnimation = new AlphaAnimation(0, 1);
                else
                    alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(200);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(false);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The label becomes visible when the fade-in starts and gone only after
                        // the fade-out ends, so it stays on screen for the whole fade.
                        if (openBox)
                            responseLabel.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!openBox)
                            responseLabel.setVisibility(GONE);
                    }
                });
                responseLabel.startAnimation(alphaAnimation);
            }
        });


        // bottomBox gets the same slide with no change to layout rules and starts together with
        // middleBox.
        Animation bottomAnimation;
        if (openBox)
            bottomAnimation = new TranslateAnimation(0, 0, DIPConvertor.dptopx(-40), 0);
        else
            bottomAnimation = new TranslateAnimation(0, 0, DIPConvertor.dptopx(40), 0);
        bottomAnimation.setFillAfter(true);
        bottomAnimation.setFillBefore(false);
        bottomAnimation.setDuration(200);

        middleBox.startAnimation(middleAnimation);
        bottomBox.startAnimation(bottomAnimation);
    }

}
