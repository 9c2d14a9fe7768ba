package com.nornelin.math.three.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.adapters.LectureFragmentPagerAdapter;
import com.nornelin.math.three.android.custom.ShadowTransformer;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.Section;


/**
 * The lectures of one section as a pager of cards (LectureFragment pages). MainActivity starts it
 * with the "Section" extra for request 111 and refreshes the section's tile when it comes back
 * with RESULT_OK and a data intent.
 */
public class SectionActivity extends AppCompatActivity {
    private static final String TAG = "SectionActivity";
    private static final int LECTURE_REQUEST_CODE = 114;

    private Section section;
    private LectureFragmentPagerAdapter lectureAdapter;
    /**
     * Position of the lecture opened last; its card is refreshed when the lecture is finished.
     */
    private int currentLecturePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        setActionBar();

        section = (Section) getIntent().getSerializableExtra("Section");
        setTitle(section.getName());

        float baseElevation = 2 * getResources().getDisplayMetrics().density;
        ViewPager viewPager = (ViewPager) findViewById(R.id.section_view_pager);
        lectureAdapter = new LectureFragmentPagerAdapter(getSupportFragmentManager(), baseElevation, section.getChildren(), this);
        ShadowTransformer shadowTransformer = new ShadowTransformer(viewPager, lectureAdapter);
        viewPager.setAdapter(lectureAdapter);
        viewPager.setPageTransformer(false, shadowTransformer);
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * A video lecture (Type "Video") plays in VideoActivity in lecture mode; any other lecture is
     * done item by item in LectureActivity. Both answer with "finishLecture".
     */
    public void gotoLecture(Lecture lecture, int position) {
        currentLecturePosition = position;
        Intent intent;
        if ("Video".equalsIgnoreCase(lecture.getType())) {
            intent = new Intent(this, VideoActivity.class);
            intent.putExtra("Lecture", lecture);
            intent.putExtra("SectionName", section.getName());
        } else {
            intent = new Intent(this, LectureActivity.class);
            intent.putExtra("Lecture", lecture);
        }
        startActivityForResult(intent, LECTURE_REQUEST_CODE);
        customTransition();
    }

    public void goShopActivity() {
        startActivity(new Intent(this, ShopActivity.class));
        customTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LECTURE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            boolean finishLecture = data.getBooleanExtra("finishLecture", false);
            Log.e(TAG, "finishLecture = " + finishLecture);
            if (finishLecture && currentLecturePosition > -1) {
                lectureAdapter.updateLectureProgress(currentLecturePosition);
            }
        }
    }

    /**
     * Always returns RESULT_OK with a (non-null) data intent, so MainActivity refreshes the tile.
     */
    public void closeActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
        customTransition();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void customTransition() {
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
    }

    public void setActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            Log.e(TAG + "Exception", e.toString());
        }
    }
}
