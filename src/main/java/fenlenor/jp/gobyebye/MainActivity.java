/*
 * Runs one session of a digit-grid puzzle: mondai holds the grid and finds which cells break,
 * ImgView draws the board and turns taps into moves, and the anime classes animate each result. A
 * move raises one digit; a cell holding a multiple of 5, or neighbours summing to one, vibrate,
 * burst and let the cells above fall, and the check repeats until the grid is empty (clear) or no
 * match is left (failure). One 40 ms Timer, started by whichever animation begins first, posts
 * each tick to the UI thread, where MyTimerTask advances every active animation and cancels itself
 * once none remains. The activity adds music, ads and pause-adjusted timing.
 */
package fenlenor.jp.gobyebye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    /**
     * Shared by every animation. Each start method creates it only while it is null, and
     * MyTimerTask sets it back to null when nothing is left to animate, so the next start builds a
     * fresh timer.
     */
    Timer mTimer = null;                // タイマーの管理をする変数 nullならタイマーは設定されていない
    /**
     * Created in onCreate on the UI thread; every timer tick is posted through it, so all game
     * state is changed on that thread and never on the timer thread.
     */
    Handler mHandler;                   // タイマーで指定時間後に実行するスレッドを管理する変数
    MyTimerTask timerTask;              // タイマーに実行させるスレッド

    /**
     * Must exist before iv is built, because the ImgView constructor runs init(), which reads
     * md.mlevel to build the success animator.
     */
    mondai md = null;                   // 問題が格納されている変数
    ImgView iv = null;
    MediaPlayer mp = null;              // bgm
    boolean pausing = false;
    /**
     * startTime marks when the current problem began and is moved forward in onResume by the
     * paused span; finaltap is the moment the last number was picked; pauseTime is when onPause
     * last ran, and stays 0 until the first pause.
     */
    long startTime, finaltap, pauseTime;// ミリ秒

    /**
     * Both volumes use a 0..9 scale and are divided by 9 wherever they are applied, so 9 is full
     * volume; missing intent extras give 9 for effects and 0 (silent) for music.
     */
    float seVol = 1f;
    int bgmVol = 0;

    private InterstitialAd interstitialAd;
    /**
     * While true, onKeyDown leaves the back key unconsumed; every interstitial listener callback
     * sets it back to false.
     */
    boolean dispingInterstitial;               // インタースティシャル広告を表示中かどうか

    /**
     * When true, the banner is left out, onDraw uses the whole canvas and the promotion images are
     * drawn.
     */
    boolean promotion = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //広告
        interstitialAd = new InterstitialAd(this);

        // The first load starts right away, so an ad may already be loaded when shippai.waiting()
        // checks isLoaded after a failure.
        interstitialAd.setAdUnitId(getString(R.string.unit_id_inter));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // 広告のロードが完了した場合の処理
                dispingInterstitial = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // 広告のロードが失敗した場合の処理
                dispingInterstitial = false;
            }

            @Override
            public void onAdOpened() {
                // 広告を開いたときの処理
                dispingInterstitial = false;
            }

            @Override
            public void onAdClicked() {
                // 広告をクリックしたときの処理
                dispingInterstitial = false;
            }

            @Override
            public void onAdLeftApplication() {
                // この広告によりアプリを離れるときの処理
                dispingInterstitial = false;
            }

            @Override
            public void onAdClosed() {
                // 全画面広告を閉じるときの処理
                dispingInterstitial = false;
                // After a shown ad is closed, a new request is made so a later failure can find
                // one loaded.
                interstitialAd.loadAd(new AdRequest.Builder().build()); // 次回を読み込む
            }
        });



        // Extras: stage selects the level, start the first problem number and end the number at
        // which the session finishes; if absent, level 0, problem 0 and 20 are used.
        Intent intent = getIntent();
        int stage = intent.getIntExtra("stage", 0);
        seVol = intent.getIntExtra("seVol", 9);
        bgmVol = intent.getIntExtra("bgmVol", 0);
        startTime = System.currentTimeMillis();
        pauseTime = 0;
        pausing = false;
        dispingInterstitial = false;

        mHandler = new Handler();
        // Order matters: md before iv (the ImgView constructor needs md), and iv before
        // loadmondai, which writes iv.dispHint and iv.setsumeiNo and may call iv.chSetsumei.
        md = new mondai(intent.getIntExtra("end", 20));
        iv = new ImgView(this);
        md.loadmondai(stage, intent.getIntExtra("start", 0));

        // Looping music for play; success.moveStart stops it on a clear, and the next problem
        // creates a new player rather than restarting the stopped one.
        mp = MediaPlayer.create(getApplicationContext(), R.raw.bgmmain);
        mp.setLooping(true);
        mp.setVolume((float)bgmVol/9, (float)bgmVol/9);
        mp.start();

        if (promotion) {
            setContentView(iv);
        }
        else {
                // The FrameLayout stacks the game view and the banner; the vertical LinearLayout
                // with bottom gravity pins the banner to the bottom edge over the view, inside the
                // 50 dp strip onDraw leaves for it.
                FrameLayout layout = new FrameLayout(this);
                setContentView(layout);
                layout.addView(iv);

            /*バナー広告を追加する*/
                AdView adview = new AdView(this);
                adview.setAdUnitId(getString(R.string.unit_id));
                adview.setAdSize(AdSize.BANNER);


                LinearLayout linear = new LinearLayout(this);
                linear.setOrientation(LinearLayout.VERTICAL);
                linear.setGravity(Gravity.BOTTOM);
                linear.addView(adview);
                layout.addView(linear);


                // AdRequestオブジェクトに対して設定を行う
                AdRequest.Builder adReq = new AdRequest.Builder();
                // Adviewに対してロードを行う
                adview.loadAd(adReq.build());

                // 広告にリスナを登録します。
                adview.setAdListener(new AdListener() {
                    // Banner callbacks only write to the debug log; none of them changes game
                    // state.
                    @Override
                    public void onAdLoaded() {
                        Log.d("debug", "Code to be executed when an ad finishes loading.");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d("debug", "Code to be executed when an ad request fails.");
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d("debug", "Code to be executed when an ad opens an overlay that covers the screen.");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.d("debug", "Code to be executed when the user has left the app.");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d("debug", "Code to be executed when when the user is about to return to the app after tapping on an ad.");
                    }
                });
            }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mp != null){
            // Music resumes only when onPause paused it and the clear sequence is not running,
            // since moveStart stopped mp and the clear music owns the sound then.
            if (pausing) {
                pausing = false;
                if(iv.scss.moving == false) {
                    mp.start();
                }
            }
        }

        // Shifts the problem start by the time spent paused, e.g. startTime 4 000, paused at 10
        // 000 and resumed at 13 000 gives startTime 7 000, so the 3 s in the background do not
        // count toward the clear time.
        if(pauseTime != 0) {
            startTime += System.currentTimeMillis() - pauseTime;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Activityが破棄されるタイミングで、すべてのデータを削除するようにお願いしておく
        if (mp != null) {
            // Stop, reset and release, then null the field so later null checks skip it.
            mp.stop();
            mp.reset();
            mp.release();
            mp = null;
        }
        if(iv.scss.mediaPlayer != null && iv.scss.mediaPlayer.isPlaying()) {
            iv.scss.mediaPlayer.stop();
            iv.scss.mediaPlayer.reset();
            iv.scss.mediaPlayer.release();
            iv.scss.mediaPlayer = null;
        }

        // Releases the clear-music player whether or not it is playing; when the block above
        // already released and nulled it, this block finds null and does nothing.
        if (iv != null) {
            if (iv.scss != null) {
                if (iv.scss.mediaPlayer != null) {
                    if (iv.scss.mediaPlayer.isPlaying()) {
                        iv.scss.mediaPlayer.stop();
                    }
                    iv.scss.mediaPlayer.reset();
                    iv.scss.mediaPlayer.release();
                    iv.scss.mediaPlayer = null;
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The flag tells onResume to restart the music and keeps the hanabi sounds from playing
        // while in the background.
        pausing = true;
        if(mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
            }
        }
        pauseTime = System.currentTimeMillis();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is left unconsumed while a failure wait, digit change, vibration, fall or burst is
        // running, or an ad is flagged, using the same checks as the tap guard in onDn; otherwise
        // finrecycle releases resources and finishes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(iv.sp.waitCnt != 0){return false;}
            if(iv.cs.timesCounter != 0){return false;}
            if(iv.vb.timesCounter != 0){return false;}
            if(iv.fl.fallingOver == false){return false;}
            if(iv.dc.timeCounter != 0){return false;}
            if(dispingInterstitial){return false;}

            iv.finrecycle();
            return true;
        }

        return false;
    }

    /**
     * Problem state: the grid, its size, the cells that break in the current step, and the problem
     * counters used by touchPanel.
     */
    public class mondai {
        /**
         * The matrix is always 5x5 and only its top-left sizeTate by sizeYoko area is used; cells
         * are addressed as row*10+col, which stays unique because no size exceeds 5.
         */
        mondai(int end){
            matrix = new int[5][5];
            breaking = new ArrayList<Integer>();
            finalGame = end;
            loose = false;
        }

        /**
         * sizeYoko is the column count, sizeTate the row count and biggerNum the number of cell
         * slots onDraw divides each axis into.
         */
        int sizeYoko;
        int sizeTate;
        int biggerNum;
        int mlevel;
        int mName;
        /**
         * Read from the extra value after the grid cells in the problem row; getAnswerPos uses it
         * for the answer cell.
         */
        int correctAnswer;
        /**
         * touchPanel finishes the activity once mName reaches this value.
         */
        int finalGame;
        int[][] matrix;
        /**
         * Set on failure; blocks cell selection, hides the hint button and makes the retry button
         * appear.
         */
        boolean loose;
        /**
         * Addresses of the cells that break in the current step; rebuilt by chkByeBye, read by
         * drawing, vibration, delCell and fall, and trimmed column by column in falling().
         */
        ArrayList<Integer> breaking;

        /**
         * Rebuilds breaking and returns 1 when something breaks, 0 when cells remain but none
         * match, and -1 when the grid is empty, which callers treat as a clear.
         */
        int chkByeBye(){
            breaking.clear();

            boolean early;
            int result = 0, total = 0;

            // First pass: a single cell holding a multiple of 5 breaks on its own and the method
            // returns at once, so pairs elsewhere wait for a later step; e.g. a grid with a 5 and
            // a 2 next to a 3 breaks only the 5 now.
            for (int i = 0; i < sizeTate; i++) {
                for (int j = 0; j < sizeYoko; j++) {
                    if(matrix[i][j] != 0 && matrix[i][j] % 5 == 0){
                        checkAndAddBreaking(i * 10 + j);
                        return 1;
                    }
                }
            }

            // Second pass runs from the bottom-right cell to the top-left one; total counts
            // non-empty cells so an empty grid can be told apart from a grid with no match.
            for (int i = sizeTate - 1; i >= 0; i--) {
                for (int j = sizeYoko - 1; j >= 0; j--) {
                    if (matrix[i][j] != 0) {
                        total++;
                        early = false;



                        // The left partner is the nearest non-empty cell to the left, skipping
                        // blanks: in row [3,0,2] at j=2, k passes the 0 and stops at 0, and 3+2=5
                        // breaks both. If every cell to the left is empty, k still ends at 0 on an
                        // empty cell and the sum is the cell's own value, which the first pass has
                        // shown is not a multiple of 5.
                        if (j != 0) {
                            int k = j - 1;
                            for (; k > 0; k--) {
                                if (matrix[i][k] != 0) {
                                    break;
                                }
                            }
                            if ((matrix[i][j] + matrix[i][k]) % 5 == 0) {
                                early = true;
                                checkAndAddBreaking(i * 10 + k);
                            }
                        }
                        // The upper partner is only the cell directly above, with no skipping; an
                        // empty cell above gives the cell's own value and so never matches.
                        if (i != 0) {
                            if ((matrix[i][j] + matrix[i - 1][j]) % 5 == 0) {
                                early = true;
                                checkAndAddBreaking((i - 1) * 10 + j);
                            }
                        }
                        // A cell matching on both sides is still added once; checkAndAddBreaking
                        // also drops addresses already added by other cells.
                        if (early == true) {
                            checkAndAddBreaking(i * 10 + j);
                            result = 1;
                        }
                    }
                }
            }
            // -1 only when no cell in the used area is non-empty.
            if (total == 0) {
                result = -1;
            }

            return result;
        }

        /**
         * The Integer from the list is unboxed against the int, so values are compared and each
         * address appears at most once.
         */
        void checkAndAddBreaking(int cell){
            boolean same = false;
            for(int i = 0; i < breaking.size(); i++){
                if(breaking.get(i) == cell){
                    same = true;
                }
            }
            if(same == false){
                breaking.add(cell);
            }
        }

        /**
         * The ones digit of correctAnswer is dropped and the rest is a row-major index, returned
         * as (row, col) in x and y to match tp.selected and getpos; e.g. 52 with sizeYoko 3 gives
         * index 5, so (1, 2).
         */
        Point getAnswerPos(){
            return new Point((correctAnswer/10) / sizeYoko, (correctAnswer/10) % sizeYoko);
        }

        /**
         * The level picks grid size and problem set. For levels up to 3, num goes through the
         * five-entry nums table, so only 0..4 are valid; from level 4 up, num indexes the set
         * directly.
         */
        void loadmondai(int level, int num){
            mlevel = level;
            mName = num;

            // Reset before the switch so hint and step state from the previous problem never carry
            // over; the cases below set them again where needed.
            iv.dispHint = false;

            iv.setsumeiNo  = -1;

            // Index into mondaishu().mondais; left at 5 for level 7.
            int probSet = 5;
            int[] nums = new int[] {0,0,0,0,0};
            switch (level){
                case 7:
                    sizeTate = 3;
                    sizeYoko = 4;
                    biggerNum = 4;
                    break;
                case 6:
                    sizeTate = 3;
                    sizeYoko = 3;
                    biggerNum = 3;
                    probSet = 4;
                    break;
                case 5:
                    sizeTate = 3;
                    sizeYoko = 3;
                    biggerNum = 3;
                    probSet = 3;
                    break;
                case 4:
                    sizeTate = 3;
                    sizeYoko = 3;
                    biggerNum = 3;
                    probSet = 2;
                    break;
                case 3:
                    sizeTate = 2;
                    sizeYoko = 3;
                    biggerNum = 3;
                    probSet = 1;
                    nums = new int[] {2,7,9,10,11};
                    break;
                case 2:
                    sizeTate = 2;
                    sizeYoko = 3;
                    biggerNum = 3;
                    probSet = 1;
                    nums = new int[] {0,1,5,3,8};
                    iv.dispHint = true;
                    break;
                case 1:
                    sizeTate = 2;
                    sizeYoko = 3;
                    biggerNum = 3;
                    probSet = 0;
                    nums = new int[] {13,5,7,14,5};
                    iv.dispHint = true;
                    break;
                // On level 0 the first three problems each open a setsumeiNo step (15, 8 and 10);
                // the grid is then filled like any other level.
                case 0:
                    if (num == 0) {
                        iv.chSetsumei(15);
                    }
                    else if (num == 1) {
                        iv.chSetsumei(8);
                    }
                    else if (num == 2) {
                        iv.chSetsumei(10);
                    }

                    sizeTate = 2;
                    sizeYoko = 3;
                    biggerNum = 3;
                    probSet = 0;
                    nums = new int[] {0,15,12,3,6};

                    break;
                // This branch leaves biggerNum at its previous value.
                default:
                    sizeTate = 3;
                    sizeYoko = 4;
                    probSet = 0;
                    break;
            }
            // Each problem row holds the sizeTate*sizeYoko cells in row-major order followed by
            // the correctAnswer value; for a 2x3 grid, entries 0 to 5 are cells and entry 6 is the
            // answer.
            int[][] probs = new mondaishu().mondais.get(probSet);

            for(int i = 0; i < sizeTate;i++){
                for(int j = 0; j < sizeYoko; j++){
                    if(level <= 3){
                        // e.g. level 3, num 2: nums[2] is 9, so row 9 of set 1 fills the grid.
                        matrix[i][j] = probs[nums[num]][i*sizeYoko+j];
                    }
                    else {
                        matrix[i][j] = probs[num][i * sizeYoko + j];
                    }
                }
            }

            // From problem 3 on, levels up to 2 show the hint button from the start.
            if((level<= 2) && (num >= 3)){
                iv.dispHint = true;
            }

            if(level <= 3){
                correctAnswer = probs[nums[num]][sizeTate*sizeYoko];
            }
            else{
                correctAnswer = probs[num][sizeTate*sizeYoko];
            }

            // setsumeiNo still -1 means no step was opened above, so bubble 0 is shown.
            if(iv.setsumeiNo == -1) {
                iv.fukidashiNo = 0;
            }
            iv.invalidate();
        }

    }

    /**
     * Draws the board and handles touch, and owns the animators. canvasX and canvasY are the play
     * area, recomputed on every draw, and every layout rect in both drawing and hit tests is a
     * percentage of them, so taps match what was last drawn.
     */
    class ImgView extends ImageView{

        public ImgView(Context con){
            // init() runs before the bitmaps are decoded and needs md already built.
            super(con);
            init();

            // bitmap取得
            Resources res = this.getResources();

            // Bitmaps are decoded once per view; finrecycle recycles them just before the activity
            // finishes.
            bmpIgeta = BitmapFactory.decodeResource(res, R.drawable.igeta);
            bmpBom = BitmapFactory.decodeResource(res, R.drawable.bom);
            bmpIruka = BitmapFactory.decodeResource(res, R.drawable.iruka);

            bmpFukidashi[0] = BitmapFactory.decodeResource(res, R.drawable.fukidashi0);
            bmpFukidashi[1] = BitmapFactory.decodeResource(res, R.drawable.fukidashi1);
            bmpFukidashi[2] = BitmapFactory.decodeResource(res, R.drawable.fukidashi2);
            bmpFukidashi[3] = BitmapFactory.decodeResource(res, R.drawable.fukidashi3);

            // Indexed directly by a cell's value, so cell values must stay within 0..9.
            bmpAddSuji[0] = BitmapFactory.decodeResource(res, R.drawable.suji0);
            bmpAddSuji[1] = BitmapFactory.decodeResource(res, R.drawable.suji1);
            bmpAddSuji[2] = BitmapFactory.decodeResource(res, R.drawable.suji2);
            bmpAddSuji[3] = BitmapFactory.decodeResource(res, R.drawable.suji3);
            bmpAddSuji[4] = BitmapFactory.decodeResource(res, R.drawable.suji4);
            bmpAddSuji[5] = BitmapFactory.decodeResource(res, R.drawable.suji5);
            bmpAddSuji[6] = BitmapFactory.decodeResource(res, R.drawable.suji6);
            bmpAddSuji[7] = BitmapFactory.decodeResource(res, R.drawable.suji7);
            bmpAddSuji[8] = BitmapFactory.decodeResource(res, R.drawable.suji8);
            bmpAddSuji[9] = BitmapFactory.decodeResource(res, R.drawable.suji9);

            bmpShippai[0] = BitmapFactory.decodeResource(res, R.drawable.loose1);
            bmpShippai[1] = BitmapFactory.decodeResource(res, R.drawable.loose2);
            bmpShippai[2] = BitmapFactory.decodeResource(res, R.drawable.loose3);
            bmpShippai[3] = BitmapFactory.decodeResource(res, R.drawable.loose4);

            bmpKumo = BitmapFactory.decodeResource(res, R.drawable.seikai2);
            bmpHikoki = BitmapFactory.decodeResource(res, R.drawable.airplane);
            bmpNext = BitmapFactory.decodeResource(res, R.drawable.next);
            bmpBack = BitmapFactory.decodeResource(res, R.drawable.back);
            bmpRetry = BitmapFactory.decodeResource(res, R.drawable.retry);

            bmpHint = BitmapFactory.decodeResource(res, R.drawable.hint);

            bmpHaikei = BitmapFactory.decodeResource(res, R.drawable.haikei3);

            bmpPromotion1 = BitmapFactory.decodeResource(res, R.drawable.promotion1);
            bmpPromotion2 = BitmapFactory.decodeResource(res, R.drawable.promotion2);
        }

        /**
         * Resets the per-problem view state and builds fresh animators. It is used for the first
         * problem, retries and the next problem. The previous explosion sound is released, and the
         * previous clear music once it has played out.
         */
        void init(){
            // Zero-size until the first draw sets real rects; a tap before that matches neither
            // button.
            rectBack = new Rect(0, 0, 0, 0);
            rectRetry = new Rect(0, 0, 0, 0);

            // dc is non-null only on a retry or next problem; the sound pool and player of the old
            // animators are released before they are replaced.
            if (dc != null) {
                dc.soundPool.release();
                scss.mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                if (!scss.mediaPlayer.isPlaying()) { scss.mediaPlayer.release(); }
            }
            tp = new touchPanel();
            vb = new anime().new vibBom();
            rp = new anime().new replace();
            cs = new anime().new changeShape();
            dc = new anime().new delCell();
            fl = new anime().new fall();
            scss = new anime().new success(md.mlevel);

            // sp is kept across problems so its failCnt, which paces the interstitial, survives
            // retries; only waitCnt and disp are reset.
            if (sp == null) {
                sp = new anime().new shippai();
            }
            else {
                sp.init();
            }

            setsumeiNo  = -1;
            setsumeiYokushi = false;
            selectedHint = false;
            fukidashiNo = -1;

            // Zero until onDraw recomputes it, so positions computed before the first draw
            // collapse onto the grid origin.
            cellsize = new PointF(0f, 0f);

            dispHint = false;
        }


        // bitmapを読み込む
        Bitmap bmpSetsu;

        Bitmap bmpIgeta;
        Bitmap bmpBom;
        Bitmap bmpIruka;

        Bitmap bmpKumo;
        Bitmap bmpHikoki;
        Bitmap bmpNext;
        Bitmap bmpBack;
        Bitmap bmpRetry;

        Bitmap bmpHint;

        Bitmap bmpHaikei;

        Bitmap[] bmpAddSuji = new Bitmap[10];

        Bitmap[] bmpFukidashi = new Bitmap[4];

        Bitmap[] bmpSetsumei = new Bitmap[17];

        Bitmap[] bmpShippai = new Bitmap[4];

        Bitmap bmpPromotion1, bmpPromotion2;

        /**
         * Play-area size in pixels; 10 until the first draw replaces it.
         */
        int canvasX = 10, canvasY = 10;


        // 読み込んだbitmapを描画する
        @Override
        public void onDraw(Canvas canvas) {
            Resources rs = getResources();
            DisplayMetrics dm = rs.getDisplayMetrics();
            // Strips of 50 dp in height and 75 dp in width are set aside around the play area.
            int ofsetY = (int) (50 * dm.density);
            int ofsetX = (int) (75 * dm.density);
            // The play area keeps a 1.661:1 shape. Wider screens get full width and height minus
            // 50 dp; others get width minus 75 dp and the height follows. e.g. 1920x1080 at
            // density 2 gives 1770/980, about 1.81, so 1920x980; 1280x1000 at density 1 gives
            // about 1.27, so 1205x725.
            float ratio = (float)(canvas.getWidth() - ofsetX) / (canvas.getHeight() - ofsetY);
            if(ratio > 1.661f){
                canvasY = canvas.getHeight() - ofsetY;
                canvasX = canvas.getWidth();
            }
            else {
                canvasX = canvas.getWidth() - ofsetX;
                canvasY = (int)(canvasX / 1.661f);
            }

            if(promotion){
                canvasX = canvas.getWidth();
                canvasY = canvas.getHeight();
            }

            // The grid spans at most half the play width and 80% of its height, split into
            // biggerNum slots; with biggerNum 3 each cell is 1/6 of the width and 4/15 of the
            // height.
            float cellsize_x = 0.5f / md.biggerNum;
            float cellsize_y = 0.8f / md.biggerNum;
            cellsize = new PointF(cellsize_x, cellsize_y);

            Paint paint;
            paint = new Paint();
            paint.setStrokeWidth(canvasY / 50);

            try {
                // Back sits in the top-left 15% square and retry or next in the top-right one;
                // onDn tests taps against these stored rects.
                rectBack = new Rect(0, 0, canvasX * 15 / 100, canvasY * 15 / 100);
                rectRetry = new Rect(canvasX * 85 / 100, 0, canvasX, canvasY * 15 / 100);

                // 画像を描画
                // 背景のbitmapを読み込む場所とimageviewの場所を指定
                int width = bmpHaikei.getWidth();
                int height = bmpHaikei.getHeight();
                Rect src = new Rect(0, 0, width,height);
                Rect dst = new Rect(0, 0, canvasX,canvasY);
                canvas.drawBitmap(bmpHaikei, src, dst, paint);

                // 背景飛行機描画
                if(sp.waitCnt > 30) {
                    int airplaneWaitCnt = sp.waitCnt - 30;

                    src = new Rect(bmpHikoki.getWidth(), 0, 0, bmpHikoki.getHeight());

                    int x = canvasX * (27 - airplaneWaitCnt) * 11 / 10 / 30;
                    int y = canvasY * (30 - airplaneWaitCnt) / 60 + (int) (canvasY / 40f * Math.sin(airplaneWaitCnt / Math.PI));

                    dst = new Rect(x, y, canvasX * (27 - airplaneWaitCnt) * 11 / 10 / 30 + canvasX * 10 / 100, canvasY * 10 / 100 + canvasY * (30 - airplaneWaitCnt) / 60 + (int) (canvasY / 40f * Math.sin(airplaneWaitCnt / Math.PI)));

                    canvas.drawBitmap(bmpHikoki, src, dst, paint);
                }


                // 失敗したメッセージ
                if(sp.disp && sp.waitCnt < 30) {
                    int alpha = 255 - sp.waitCnt * 255 / 30;
                    paint.setAlpha(alpha);

                    for (int i = 0; i < 4; i++) {
                        src = new Rect(0, 0, bmpShippai[i].getWidth(), bmpShippai[i].getHeight());
                        int l = canvasX * 15 / 100 + i * canvasX * 20 / 100, t = i * canvasY / 10 + canvasY / 10;
                        int r = canvasX * 15 / 100 + i * canvasX * 20 / 100 + canvasX * 10 / 100, b = i * canvasY / 10 + canvasY * 20 / 100;
                        dst = new Rect(l, t, r, b);

                        canvas.drawBitmap(bmpShippai[i], src, dst, paint);
                    }
                    paint.setAlpha(255);
                }

                // 問題の描画
                for (int i = 0; i < md.sizeTate; i++) {
                    for (int j = 0; j < md.sizeYoko; j++) {
                        boolean delc = false;
                        int DelCellIndex = 0;
                        // DelCellIndex is left on the matching entry so the burst drawing below
                        // can use it.
                        for (; DelCellIndex < iv.dc.cls.size(); DelCellIndex++) {
                            if (iv.dc.cls.get(DelCellIndex).address == i * 10 + j) {
                                delc = true;
                                break;
                            }
                        }
                        boolean breaking = false;
                        // While a fall runs, the cells that broke are hidden so only the survivors
                        // move; when no fall is running, breaking cells are drawn normally and can
                        // vibrate.
                        if (fl.fallingOver == false) {
                            for (int k = 0; k < md.breaking.size(); k++) {
                                if (md.breaking.get(k) == i * 10 + j) {
                                    breaking = true;
                                }
                            }
                        }

                        if ((md.matrix[i][j] != 0) && (delc == false) && (breaking == false)) {
                            Point temp = convertCellToPos(j, i);

                            // vibBom's deltax of plus or minus 1 shifts only the bomb image of
                            // breaking cells by 1% of the width; the digit and frame stay still.
                            int deltax = 0;
                            if (vb.timesCounter != 0) {
                                for (int k = 0; k < md.breaking.size(); k++) {
                                    if (i * 10 + j == md.breaking.get(k)) {
                                        deltax = vb.deltax;
                                    }
                                }
                            }

                            // getAnswerPos returns (row, col), matching equals(i, j) here.
                            if(selectedHint && md.getAnswerPos().equals(i, j)){
                                paint.setColor(Color.YELLOW);
                                int hintx1 = temp.x + (int)(canvasX * cellsize.x * 0.1f);
                                int hinty1 = temp.y + (int)(canvasY * cellsize.y * 0.1f);
                                int hintx2 = temp.x + (int)(canvasX * cellsize.x * 0.9f);
                                int hinty2 = temp.y + (int)(canvasY * cellsize.y * 0.9f);
                                canvas.drawRect(hintx1, hinty1, hintx2, hinty2, paint);
                            }

                            if (tp.selected.equals(i, j)) {
                                paint.setColor(Color.RED);
                                int selectedx1 = temp.x + (int)(canvasX * cellsize.x * 0.1f);
                                int selectedy1 = temp.y + (int)(canvasY * cellsize.y * 0.1f);
                                int selectedx2 = temp.x + (int)(canvasX * cellsize.x * 0.9f);
                                int selectedy2 = temp.y + (int)(canvasY * cellsize.y * 0.9f);
                                canvas.drawRect(selectedx1, selectedy1, selectedx2, selectedy2, paint);
                            }
                            // A falling cell is drawn at its animated height while its value still
                            // sits in its old row, until falling() packs the column.
                            for (int k = 0; k < fl.cls.size(); k++) {
                                if ((i == fl.cls.get(k).address / 10) && (j == fl.cls.get(k).address % 10)) {
                                    if (fl.cls.get(k).fallOver == false) {
                                        temp.y = (int)fl.cls.get(k).currentPos.y;
                                    }
                                }
                            }

                            src = new Rect(0, 0, bmpBom.getWidth(), bmpBom.getHeight());
                            dst = new Rect( temp.x + (int)(canvasX * cellsize.x * 0.1f) +  deltax * canvasX / 100,
                                            temp.y + (int)(canvasY * cellsize.y * 0.1f),
                                            temp.x + (int)(canvasX * cellsize.x * 0.9f + deltax * canvasX / 100),
                                            temp.y + (int)(canvasY * cellsize.y * 0.9f));

                            canvas.drawBitmap(bmpBom, src, dst, paint);

                            // The digit of the cell being changed is left out here and drawn below
                            // with the squeeze effect.
                            if (!((cs.timesCounter != 0) && (cs.address == i * 10 + j))) {
                                src = new Rect(0, 0, bmpAddSuji[md.matrix[i][j]].getWidth(), bmpAddSuji[md.matrix[i][j]].getHeight());
                                dst = new Rect( temp.x + (int)(canvasX * cellsize.x * 0.1f),
                                                temp.y + (int)(canvasY * cellsize.y * 0.1f),
                                                temp.x + (int)(canvasX * cellsize.x * 0.9f),
                                                temp.y + (int)(canvasY * cellsize.y * 0.9f));

                                canvas.drawBitmap(bmpAddSuji[md.matrix[i][j]], src, dst, paint);
                            }

                            // The frame fills the whole cell, while the bomb and digit are inset
                            // by 10% on each side.
                            src = new Rect(0, 0, bmpIgeta.getWidth(), bmpIgeta.getHeight());
                            dst = new Rect(temp.x, temp.y, temp.x + (int)(canvasX * cellsize.x), temp.y + (int)(canvasY * cellsize.y));
                            canvas.drawBitmap(bmpIgeta, src, dst, paint);
                        }
                        else if ((md.matrix[i][j] != 0) && (delc == true)) {
                            // Each burst piece k takes tile column k%4 and tile row k/4 of the
                            // bomb, digit and frame bitmaps and draws them in a quarter-cell
                            // square at the piece's position.
                            Point temp = convertCellToPos(j, i);
                            // Each piece is the k-th 4x4 slice of the bomb, digit and frame
                            // bitmaps, drawn where the piece has flown to.
                            for (int k = 0; k < 4 * 4; k++) {
                                int bl = (int) dc.cls.get(DelCellIndex).items[k].currentPos.x;
                                int bt = (int) dc.cls.get(DelCellIndex).items[k].currentPos.y;
                                int br = (int) dc.cls.get(DelCellIndex).items[k].currentPos.x + (int)(canvasX * cellsize.x / 4);
                                int bb = (int) dc.cls.get(DelCellIndex).items[k].currentPos.y + (int)(canvasY * cellsize.y / 4);
                                dst = new Rect(bl,bt,br,bb);

                                int al = (k % 4) * bmpBom.getWidth() / 4;
                                int at = (k / 4) *  bmpBom.getHeight() / 4;
                                int ar = (k % 4 + 1) * bmpBom.getWidth() / 4;
                                int ab = (k / 4 + 1) *  bmpBom.getHeight() / 4;
                                src = new Rect(al, at, ar, ab);
                                canvas.drawBitmap(bmpBom, src, dst, paint);

                                al = (k % 4) * bmpAddSuji[md.matrix[i][j]].getWidth() / 4;
                                at = (k / 4) *  bmpAddSuji[md.matrix[i][j]].getHeight() / 4;
                                ar = (k % 4 + 1) * bmpAddSuji[md.matrix[i][j]].getWidth() / 4;
                                ab = (k / 4 + 1) *  bmpAddSuji[md.matrix[i][j]].getHeight() / 4;
                                src = new Rect(al, at, ar, ab);
                                canvas.drawBitmap(bmpAddSuji[md.matrix[i][j]], src, dst, paint);

                                al = (k % 4) * bmpIgeta.getWidth() / 4;
                                at = (k / 4) *  bmpIgeta.getHeight() / 4;
                                ar = (k % 4 + 1) * bmpIgeta.getWidth() / 4;
                                ab = (k / 4 + 1) *  bmpIgeta.getHeight() / 4;
                                src = new Rect(al, at, ar, ab);
                                canvas.drawBitmap(bmpIgeta, src, dst, paint);
                            }
                        }
                    }
                }

                // Panel of digits above the selected one, three per row starting at 60% of the
                // width; e.g. a selected 6 shows 7, 8 and 9 in one row, a selected 1 shows 2 to 9
                // over three rows. onDn hit-tests the same layout.
                if ( (tp.selected.x != -1) && (cs.timesCounter == 0)) {
                    // tp.selected holds (row, col), so x indexes the row.
                    for(int k = 0; k <= 9 - md.matrix[tp.selected.x][tp.selected.y] - 1; k++){
                        int i = k + md.matrix[tp.selected.x][tp.selected.y] + 1;
                        if(i < 10) {
                            src = new Rect(0, 0, bmpAddSuji[i].getWidth(), bmpAddSuji[i].getHeight());
                            int l = canvasX*60/100 + (k%3) * canvasX*12/100, t = canvasY*10/100 + (k/3) * canvasY*18/100;
                            int r = canvasX*60/100 + ((k%3)+1) * canvasX*12/100, b = canvasY*10/100 + ((k/3)+1) * canvasY*18/100;
                            dst = new Rect(l, t, r, b);
                            canvas.drawBitmap(bmpAddSuji[i], src, dst, paint);
                        }
                    }
                }

                // The replace digit is drawn at rp.pos in a 12% by 15% box while its counter runs.
                if (rp.timeCounter != 0) {
                    src = new Rect(0, 0, bmpAddSuji[rp.toReplace].getWidth(), bmpAddSuji[rp.toReplace].getHeight());
                    int l = rp.pos.x, t = rp.pos.y;
                    int r = rp.pos.x + canvasX*12/100, b = rp.pos.y+ canvasY*15/100;
                    dst = new Rect(l, t, r, b);

                    canvas.drawBitmap(bmpAddSuji[rp.toReplace], src, dst, paint);
                }

                // Squeeze effect: step = width*2/times, a tenth of the width for times 20. At
                // counter 20 there is no inset, and each tick toward the middle moves both edges
                // in by one more step, e.g. a 100 px cell at counter 18 loses 20 px on each side.
                // halfway() swaps dispnum to the new digit at counter 10.
                if (cs.timesCounter != 0) {
                    int i = cs.address / 10;

                    Point temp = convertCellToPos(cs.address % 10, i);

                    int l = temp.x + (int)(canvasX * cellsize.x * 0.1f);
                    int t = temp.y + (int)(canvasY * cellsize.y * 0.1f);
                    int r = temp.x + (int)(canvasX * cellsize.x * 0.9f);
                    int b = temp.y + (int)(canvasY * cellsize.y * 0.9f);
                    Rect rect =  new Rect(l, t, r, b);

                    int rl = rect.left + (rect.width() * 2 / cs.times) * (cs.times/2 - Math.abs(cs.timesCounter - cs.times/2));
                    int rt = rect.top ;
                    int rr = rect.right  - (rect.width() * 2 / cs.times) * (cs.times/2 - Math.abs(cs.timesCounter - cs.times/2));
                    int rb = rect.bottom;
                    rect =  new Rect(rl, rt, rr, rb);

                    src = new Rect(0, 0,bmpAddSuji[cs.dispnum].getWidth(), bmpAddSuji[cs.dispnum].getHeight());
                    canvas.drawBitmap(bmpAddSuji[cs.dispnum], src, rect, paint);
                }

                src = new Rect(0, 0,bmpIruka.getWidth(), bmpIruka.getHeight());
                dst = new Rect(canvasX*80/100, canvasY*70/100, canvasX*95/100, canvasY*95/100);
                canvas.drawBitmap(bmpIruka, src, dst, paint);

                // The bubble sits left of bmpIruka; fukidashiNo -1 hides it, and promotion mode
                // never shows it.
                if (fukidashiNo >= 0 & !promotion) {
                    src = new Rect(0, 0,bmpFukidashi[fukidashiNo].getWidth(), bmpFukidashi[fukidashiNo].getHeight());
                    dst = new Rect(canvasX*60/100, canvasY*70/100, canvasX*80/100, canvasY*90/100);
                    canvas.drawBitmap(bmpFukidashi[fukidashiNo], src, dst, paint);
                }



                // ロゴ飛行機
                if (scss.lg.disp == true) {
                    src = new Rect(0, 0, bmpHikoki.getWidth(), bmpHikoki.getHeight());
                    int x = canvasX * (scss.lg.percent - 10) / 100, y = canvasY * 10 / 100 + (int)(canvasY/10 * Math.sin((float)scss.lg.percent/10));
                    int xx = canvasX * (scss.lg.percent - 10) / 100 + canvasX * 10 / 100, yy = canvasY * 30 / 100 + (int)(canvasY/10 * Math.sin((float)scss.lg.percent/10));
                    dst = new Rect(x,y, xx, yy);
                    canvas.drawBitmap(bmpHikoki, src, dst, paint);
                }

                // クリア画面
                paint.setAlpha(255 - scss.mg.alpha);
                if(scss.mg.disp) {
                    src = new Rect(0, 0,bmpKumo.getWidth(), bmpKumo.getHeight());
                    dst = new Rect(canvasX*20/100, canvasY*10/100, canvasX*80/100, canvasY*20/100);
                    canvas.drawBitmap(bmpKumo, src, dst, paint);

                    // Skipped on level 0 or while clearedTime is still 0; e.g. 83 500 ms prints "1
                    // min 23 sec".
                    if((clearedTime != 0) && (md.mlevel != 0)){
                        String str = String.format("%d min %d sec ", (clearedTime / 1000 / 60), (clearedTime / 1000 % 60));
                        paint.setColor(Color.WHITE);

                        // The text is measured at size 30 and rescaled so its width is about a
                        // quarter of the canvas; e.g. 200 px measured on a 1920 px canvas gives
                        // size 1920*30/4/200 = 72.
                        paint.setTextSize(30);
                        float text_ = paint.measureText(str);
                        paint.setTextSize(canvas.getWidth() * 30f / 4f / text_);

                        paint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(str, canvasX, canvasY / 3, paint);

                        int win = Title.sd.gd.getWin();
                        int total = Title.sd.gd.getLoose() + win;
                        // Shown only from level 2 and when getWin plus getLoose is not 0; e.g. 3
                        // and 1 give "75.00%".
                        if((total != 0) && (md.mlevel >= 2)){
                            String str1 = String.format("勝率:%.02f%%", (float)win / total * 100f);
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(str1, 0, canvasY / 3, paint);
                        }
                    }
                }
                paint.setAlpha(255);

                // hanabi positions use a 0..100 scale with y pointing up; both axes are scaled by
                // canvasY and y is flipped. Shell radius scales by canvasX/1000 and particle
                // radius by canvasX/500.
                if(scss.hnb.size() != 0) {
                    for (int i = 0; i < scss.hnb.size(); i++) {
                        if (scss.hnb.get(i).isShin == true) {
                            paint.setColor(Color.BLACK);
                            canvas.drawCircle(scss.hnb.get(i).sn.pos.x * canvasY / 100, (100 - scss.hnb.get(i).sn.pos.y) * canvasY / 100, scss.hnb.get(i).sn.r * canvasX / 1000, paint);
                        }
                        else for (int k = 0; k < scss.hnb.get(i).cls.size(); k++) {
                            paint.setColor(scss.hnb.get(i).cls.get(k).color);
                            PointF center = new PointF(scss.hnb.get(i).cls.get(k).pos.x * canvasY / 100f, (100f - scss.hnb.get(i).cls.get(k).pos.y) * canvasY / 100f);
                            float radius = scss.hnb.get(i).cls.get(k).r * canvasX / 500f;
                            canvas.drawCircle(center.x, center.y, radius, paint);
                        }
                    }
                }

                // Once the fade is complete, next appears in the retry rect, which onDn accepts
                // once scss.mg.alpha is 0.
                if(scss.mg.alpha == 0) {
                    src = new Rect(0, 0, bmpNext.getWidth(), bmpNext.getHeight());
                    canvas.drawBitmap(bmpNext, src, rectRetry, paint);

                    // The label for the current level is sized like the clear time and drawn at
                    // the bottom-left.
                    if(Title.sd.gd.seiha){
                        String str = "";
                        switch (md.mlevel){
                            case 0:
                                str = "練習制覇！";
                                break;
                            case 1:
                                str = "かんたん制覇！";
                                break;
                            case 2:
                                str = "ふつう制覇！";
                                break;
                            case 3:
                                str = "むずかしい制覇！";
                                break;
                            case 4:
                                str = "鬼制覇！";
                                break;
                            case 5:
                                str = "悪魔制覇！";
                                break;
                            case 6:
                                str = "じごく制覇！";
                                break;
                            case 7:
                                str = "えんま制覇！";
                                break;
                            default:
                                break;
                        }
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(30);
                        float text_ = paint.measureText(str);
                        paint.setTextSize(canvas.getWidth() * 30f / 4f / text_);
                        paint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(str, 0, canvasY, paint);
                    }
                }

                // The hint button uses the same area as hintRect in onDn and as the next button of
                // the setsumeiNo steps.
                if(dispHint){
                    src = new Rect(0, 0, bmpHint.getWidth(), bmpHint.getHeight());
                    int l = canvasX*55/100, t = canvasY*60/100, r = canvasX*85/100, b = canvasY*68/100;
                    dst = new Rect(l, t, r, b);
                    canvas.drawBitmap(bmpHint, src, dst, paint);
                }

                paint.setColor(Color.RED);
                paint.setStrokeWidth(canvasY / 50);
                paint.setStyle(Paint.Style.STROKE);
                // Red rounded frames mark what a setsumeiNo step refers to; step 8 shows its frame
                // only once vibration, fall and burst are finished, and step 9 only while
                // setsumeiYokushi is set.
                if ((setsumeiNo == 1) || ((setsumeiNo == 8) && (vb.timesCounter == 0) && (fl.fallingOver == true) && (dc.timeCounter == 0)) || (setsumeiNo == 11)) {
                    int _y = 0, _x = 0;
                    if (setsumeiNo == 1 || setsumeiNo == 8) {
                        _y = 1;
                        _x = 0;
                    }
                    else if (setsumeiNo == 11) {
                        _y = 1;
                        _x = 1;
                    }
                    // _x is the column and _y the row; the frame extends 1% beyond the cell on
                    // each side.
                    float wakuleft = convertCellToPos(_x,_y).x - canvasX/100;
                    float wakutop = convertCellToPos(_x,_y).y - canvasY/100;
                    float wakuright = convertCellToPos(_x,_y).x + (int)(canvasX * cellsize.x) + canvasX/100;
                    float wakubottom = convertCellToPos(_x,_y).y + (int)(canvasY * cellsize.y + canvasY/100);
                    canvas.drawRoundRect(new RectF(wakuleft, wakutop, wakuright, wakubottom), 50, 50, paint);
                }
                else if (setsumeiNo == 2) {
                    // Step 2 frames the second slot of the number panel's first row, using the
                    // panel geometry.
                    int wakuleft = canvasX*60/100 + canvasX*1*12/100;
                    int wakutop = canvasY*10/100 + canvasY*0*18/100;
                    int wakuright = canvasX*60/100 + canvasX*2*12/100;
                    int wakubottom = canvasY*10/100 + canvasY*1*18/100;
                    canvas.drawRoundRect(new RectF(wakuleft, wakutop, wakuright, wakubottom), 50, 50, paint);
                }
                else if (setsumeiNo == 3) {
                    int wakuleft = convertCellToPos(0,1).x - canvasX/100;
                    int wakutop = convertCellToPos(0,1).y - canvasY/100;
                    int wakuright = convertCellToPos(1,1).x + (int)(canvasX * cellsize.x) + canvasX/100;
                    int wakubottom = convertCellToPos(1,1).y + (int)(canvasY * cellsize.y + canvasY/100);
                    canvas.drawRoundRect(new RectF(wakuleft, wakutop, wakuright, wakubottom), 50, 50, paint);
                }
                else if (setsumeiNo == 6) {
                    int wakuleft = convertCellToPos(1,1).x - canvasX/100;
                    int wakutop = convertCellToPos(1,1).y - canvasY/100;
                    int wakuright = convertCellToPos(2,1).x + (int)(canvasX * cellsize.x) + canvasX/100;
                    int wakubottom = convertCellToPos(2,1).y + (int)(canvasY * cellsize.y + canvasY/100);
                    canvas.drawRoundRect(new RectF(wakuleft, wakutop, wakuright, wakubottom), 50, 50, paint);
                }
                else if (setsumeiNo == 9 && setsumeiYokushi) {
                    int wakuleft = convertCellToPos(0,1).x - canvasX/100;
                    int wakutop = convertCellToPos(0,1).y - canvasY/100;
                    int wakuright = convertCellToPos(2,1).x + (int)(canvasX * cellsize.x) + canvasX/100;
                    int wakubottom = convertCellToPos(2,1).y + (int)(canvasY * cellsize.y + canvasY/100);
                    canvas.drawRoundRect(new RectF(wakuleft, wakutop, wakuright, wakubottom), 50, 50, paint);
                }

                // Steps that wait for a tap show next in the hintRect area; onDn advances them
                // when that area is tapped.
                if((setsumeiNo == 0)||(setsumeiNo == 3)||(setsumeiNo == 4)||(setsumeiNo == 5)||(setsumeiNo == 6)||(setsumeiNo == 10)||((setsumeiNo == 9)&&(setsumeiYokushi))||(setsumeiNo == 14)||(setsumeiNo == 15)||(setsumeiNo == 16)) {
                    src = new Rect(0, 0, bmpNext.getWidth(), bmpNext.getHeight());
                    dst = new Rect(canvasX*55/100, canvasY*60/100, canvasX*75/100, canvasY*68/100);
                    canvas.drawBitmap(bmpNext, src, dst, paint);
                }

                // With no step active, only promotion images can appear here; steps 15 and 16 use
                // a wider box (40 to 80%), and every other step uses 50 to 80%.
                if (setsumeiNo < 0 || setsumeiNo == 15 || setsumeiNo == 16) {
                    if ((setsumeiNo == 15 || setsumeiNo == 16)) {
                        src = new Rect(0, 0, bmpSetsu.getWidth(), bmpSetsu.getHeight());
                        dst = new Rect(canvasX * 40 / 100, canvasY * 70 / 100, canvasX * 80 / 100, canvasY * 90 / 100);
                        canvas.drawBitmap(bmpSetsu, src, dst, paint);
                    }
                    else {
                        if (promotion & (md.mlevel == 7)) {
                            src = new Rect(0, 0, bmpPromotion2.getWidth(), bmpPromotion2.getHeight());
                            dst = new Rect(canvasX * 40 / 100, canvasY * 70 / 100, canvasX * 80 / 100, canvasY * 90 / 100);
                            canvas.drawBitmap(bmpPromotion2, src, dst, paint);
                        } else if (promotion) {
                            src = new Rect(0, 0, bmpPromotion1.getWidth(), bmpPromotion1.getHeight());
                            dst = new Rect(canvasX * 40 / 100, canvasY * 70 / 100, canvasX * 80 / 100, canvasY * 90 / 100);
                            canvas.drawBitmap(bmpPromotion1, src, dst, paint);
                        }
                    }
                }
                else {
                    src = new Rect(0, 0, bmpSetsu.getWidth(), bmpSetsu.getHeight());
                    dst = new Rect(canvasX * 50 / 100, canvasY * 70 / 100, canvasX * 80 / 100, canvasY * 90 / 100);
                    canvas.drawBitmap(bmpSetsu, src, dst, paint);
                }

                src = new Rect(0, 0,bmpBack.getWidth(), bmpBack.getHeight());
                canvas.drawBitmap(bmpBack, src, rectBack, paint);


                // Retry appears only after the failure wait has ended, in the same rect as next;
                // paint.reset drops the alpha and stroke settings left from above before the win
                // rate is drawn.
                if(md.loose  && sp.waitCnt == 0){
                    src = new Rect(0, 0, bmpRetry.getWidth(), bmpRetry.getHeight());
                    canvas.drawBitmap(bmpRetry, src, rectRetry, paint);

                    paint.reset();

                    paint.setColor(Color.WHITE);
                    paint.setTextSize(30);
                    float text_ = paint.measureText("10 min 10 sec ");
                    paint.setTextSize(canvas.getWidth() * 30f / 4f / text_);

                    paint.setTextAlign(Paint.Align.RIGHT);

                    int win = Title.sd.gd.getWin();
                    int total = Title.sd.gd.getLoose() + win;
                    if((total != 0) && (md.mlevel >= 2)){
                        String str1 = String.format("勝率:%.02f%%", (float)win / total * 100f);
                        paint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(str1, 0, canvasY / 3, paint);

                    }
                }

                paint.reset();
                // Shows the level and problem number at the bottom-right.
                if(Title.debug) {
                    String str = String.format("%d - %d ", md.mlevel, md.mName);
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(30);
                    float text_ = paint.measureText(str);
                    paint.setTextSize(canvas.getWidth() * 30f / 4f / text_);

                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(str, canvasX, canvasY, paint);
                }
                // Blacks out the canvas beyond canvasX in the wide case, or below canvasY
                // otherwise.
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                if(ratio > 1.661f) {
                    canvas.drawRect(canvasX, 0, canvas.getWidth(), canvas.getHeight(), paint);
                }
                else {
                    canvas.drawRect(0,canvasY, canvas.getWidth(), canvas.getHeight(), paint);
                    }


            } catch (Exception e) {
            }
        }

        // 戻る・リトライボタンの領域
        Rect rectBack = null;
        Rect rectRetry = null;

        touchPanel tp = null;

        // それぞれのアニメーションクラス
        anime.vibBom vb = null;
        anime.replace rp = null;
        anime.changeShape cs = null;
        anime.delCell dc = null;
        anime.fall fl = null;
        anime.success scss = null;
        anime.shippai sp = null;

        // フラグ達
        boolean setsumeiYokushi;
        int setsumeiNo;                                     // 解説ダイアログがなにかを判別
        /**
         * Picks bmpFukidashi 0..3; -1 hides the bubble.
         */
        int fukidashiNo;
        /**
         * Marks the answer cell in yellow; set by the hint button or the corner gesture, cleared
         * when a number is picked or a 9 is tapped.
         */
        boolean selectedHint;

        PointF cellsize;
        boolean dispHint;                                   //ヒント表示するぜ～

        /**
         * Set in fall.over() only when the problem was not cleared before, and shown on the clear
         * screen.
         */
        long clearedTime = 0;                               //クリア時間

        /**
         * Holds the current selection as (row, col), or (-1, -1) when none; urawaza is armed by a
         * touch-down in the bottom-left corner and read on release.
         */
        public class touchPanel{
            int x, y;
            Point selected = new Point(-1, -1);
            boolean urawaza = false;
            boolean timerStop = false;
            boolean allowTap = false;

            /**
             * Handles one touch-down in order: animation guard, back, retry or next, timer guard,
             * then exactly one of corner arming, step advance, hint, first cell pick or number
             * pick.
             */
            void onDn(int touchX, int touchY) {
                if(iv == null)return;
                if(md == null)return;

                // Same area where the hint and next buttons are drawn.
                int hintx1 = canvasX*55/100, hinty1 = canvasY*60/100;
                int hintx2 = canvasX*75/100, hinty2 = canvasY*68/100;
                Rect hintRect = new Rect(hintx1, hinty1, hintx2, hinty2);

                // sp,scss,vb,rp,fl,scss,sp,dcが二回目以降のタップを受け付けない
                if(setsumeiNo == -1){
                    if(sp.waitCnt != 0){return;}
                    if(cs.timesCounter != 0){return;}
                    if(vb.timesCounter != 0){return;}
                    if(fl.fallingOver == false){return;}
                    if(dc.timeCounter != 0){return;}
                }

                if(rectBack.contains(touchX, touchY)) {
                    iv.finrecycle();
                    return;
                }


                // One rect serves both retry (after a failure) and next (after the clear fade);
                // md.loose decides which.
                if((md.loose ||(scss.mg.alpha == 0))&&((rectRetry.contains(touchX, touchY)))){
                    if(md.loose){
                        // やり直し
                        if(iv.sp.waitCnt != 0){return;}
                        md.loose = false;
                        // init() resets setsumeiNo, fukidashiNo and dispHint, which loadmondai
                        // then sets for the reloaded problem, so the order cannot be swapped.
                        iv.init();
                        iv.scss.moving = false;
                        md.loadmondai(md.mlevel, md.mName);
                        // Retrying level 0 problem 2 opens step 14 instead of the step loadmondai
                        // picked.
                        if ((md.mlevel == 0)&&(md.mName == 2)) {
                            iv.chSetsumei(14);
                        }

                        iv.invalidate();
                    }
                    else {
                        // つぎへ
                        Title.sd.gd.seiha = false;
                        scss.deleteSp();
                        // e.g. with end 20, clearing problem 19 makes mName 20 and finishes the
                        // activity.
                        if (++md.mName >= md.finalGame) {
                            iv.finrecycle();
                            return;
                        } else {
                            startTime = System.currentTimeMillis();
                            iv.init();
                            iv.scss.moving = false;
                            md.loadmondai(md.mlevel, md.mName);
                            iv.invalidate();

                            // moveStart stopped mp, and a stopped MediaPlayer cannot start again
                            // without being prepared, so a new player is created.
                            mp.release();
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.bgmmain);
                            mp.setLooping(true);
                            mp.setVolume((float) bgmVol / 9, (float) bgmVol / 9);
                            mp.start();
                        }
                    }
                }

                // Retry and next do not return, so the same tap continues here. While the timer
                // runs, taps stop here except in steps 4, 6 and 9, whose progress needs a tap
                // while the timer is still alive (fall held in 4, vibration held in 6, ticks
                // frozen in 9).
                if((mTimer != null) && (((setsumeiNo != 4) && (setsumeiNo != 6) && (setsumeiNo != 9)))){
                    return;
                }
                // In step 4 the tap is accepted only after the burst and vibration are over.
                if((setsumeiNo == 4) && ((dc.timeCounter != 0)||(vb.timesCounter != 0))){
                    return;}

                allowTap = false;   //解説ダイアログ後のループでフラグは復活
                urawaza = false;

                // A touch-down in the bottom-left 10% by 20% corner arms the gesture that
                // onTouchEvent completes on release.
                if((touchX < canvasX/10) && (touchY > canvasY*4/5)){
                    // 裏技
                    urawaza = true;
                }
                else if((setsumeiNo == 0)||(setsumeiNo == 3)||(setsumeiNo == 4)||(setsumeiNo == 5)||(setsumeiNo == 6)||(setsumeiNo == 9)||(setsumeiNo == 10)||(setsumeiNo == 14)||(setsumeiNo == 15)||(setsumeiNo == 16)) {
                    dispHint = false;
                    if(hintRect.contains(touchX, touchY)){
                        if ((setsumeiNo == 0) || (setsumeiNo == 10)) {
                            iv.chSetsumei(true);
                            iv.invalidate();
                        }
                        else if (setsumeiNo == 9) {
                            // Clearing the flag lets MyTimerTask advance the animations again.
                            iv.setsumeiYokushi = false;
                        }
                        else if (setsumeiNo == 3) {
                            // Step 3 advances and starts the vibration that changeOver held back
                            // in this step.
                            iv.chSetsumei(true);
                            vb.startVibe();
                        } else if ((setsumeiNo == 5) || (setsumeiNo == 8)) {
                            // Step 5 advances to 6 and starts the vibration, which MyTimerTask
                            // holds still through steps 5 and 6.
                            iv.chSetsumei(true);
                            vb.startVibe();
                        }
                        else if ((setsumeiNo == 4) || (setsumeiNo == 6)) {
                            iv.chSetsumei(true);
                        }
                        else if (setsumeiNo == 14) {        //最後のおわり
                            // Step 14 ends the sequence: setsumeiNo becomes -1, bubble 0 and the
                            // hint button appear.
                            iv.chSetsumei(false);
                            iv.fukidashiNo = 0;
                            iv.dispHint = true;
                            iv.invalidate();
                        }
                        else if (setsumeiNo == 15) {
                            // Step 15 leads to 16, and 16 leads to step 0.
                            iv.chSetsumei(16);
                            iv.invalidate();
                        }
                        else if (setsumeiNo == 16) {
                            iv.chSetsumei(0);
                            iv.invalidate();
                        }
                    }
                }
                else if (hintRect.contains(touchX, touchY) & dispHint) {
                    selectedHint = true;
                    fukidashiNo = 3;
                    dispHint = false;

                    iv.invalidate();
                }
                else {
                // No cell selected yet: this tap picks one.
                if (selected.x == -1) {
                    // 初めの選択をする
                    if(md.loose){return;}
                    Point pos = iv.getpos(new Point(touchX, touchY));
                    if (pos.x != -1) {

                        // Steps 1 and 8 accept only row 1, column 0, and step 1 advances on it;
                        // step 11 accepts only row 1, column 1.
                        if ((setsumeiNo == 1)||(setsumeiNo == 8)) {
                            if (pos.x == 1 && pos.y == 0) {
                                if (setsumeiNo == 1) {
                                    iv.chSetsumei(true);
                                }
                            }
                            else {
                                return;
                            }
                        }
                        else if (setsumeiNo == 11) {
                            if (pos.x != 1 || pos.y != 1) {
                                return;
                            }
                        }

                        if (md.matrix[pos.x][pos.y] == 0) {
                            return;
                        }
                        // A 9 cannot be raised, so bubble 2 is shown instead of selecting it.
                        if (md.matrix[pos.x][pos.y] == 9) {
                            iv.fukidashiNo = 2;
                            selectedHint = false;
                        }
                        else {
                            selected = new Point(pos.x, pos.y);
                            if(iv.setsumeiNo < 0){
                                iv.fukidashiNo = 1;
                            }
                            dispHint = false;
                        }

                        iv.invalidate();
                    }
                    else {
                        // A tap off the grid on levels up to 2 brings the hint button back, except
                        // on level 0 problems 0 to 2 outside step 15, and never after a failure.
                        if(md.mlevel <= 2){
                            if (((setsumeiNo == 15)||(md. mlevel != 0)||(md.mName > 2))&& !md.loose) {
                                dispHint = true;
                            }
                            iv.invalidate();
                        }

                    }
                }
                    else {
                    // タップされた中のどこかを判断
                    boolean isCalled = false;
                    int rl, rt, rr, rb;
                    int k = 0;
                    for (; k < 10 - md.matrix[tp.selected.x][tp.selected.y] - 1; k++) {
                        int i = k + md.matrix[tp.selected.x][tp.selected.y] + 1;
                        rl = canvasX * 60 / 100 + (k % 3) * canvasX * 12 / 100;
                        rt = canvasY * 10 / 100 + (k / 3) * canvasY * 18 / 100;
                        rr = canvasX * 60 / 100 + ((k % 3) + 1) * canvasX * 12 / 100;
                        rb = canvasY * 10 / 100 + ((k / 3) + 1) * canvasY * 18 / 100;
                        Rect rect1 = new Rect(rl, rt, rr, rb);

                        if (touchX > rect1.left && touchX < rect1.right && touchY > rect1.top && touchY < rect1.bottom) {
                            // Recorded on each pick; the clear time later runs from startTime to
                            // the last pick.
                            finaltap = System.currentTimeMillis();
                            // Some steps restrict the digit: steps 2 and 8 need 6 (step 2 then
                            // advances), step 11 needs 8 and advances; any other digit is ignored.
                            if (setsumeiNo == 2) {
                                if (i == 6) {
                                    iv.chSetsumei(true);
                                } else {
                                    return;
                                }
                            }
                            else if (setsumeiNo == 8) {
                                if (i != 6) {
                                    return;
                                }
                            }
                            else if (setsumeiNo == 11) {
                                if (i == 8) {
                                    iv.chSetsumei(true);
                                } else {
                                    return;
                                }
                            }

                            iv.fukidashiNo = -1;
                            iv.dispHint = false;
                            // The address is encoded as row*10+col, the same form mondai uses.
                            cs.startToChangeShape(selected.x * 10 + selected.y, md.matrix[selected.x][selected.y], i);
                            isCalled = true;
                            if(iv.setsumeiNo < 0){
                                iv.fukidashiNo = -1;
                            }

                            break;
                        }
                    }
                    // A tap outside the panel drops the selection, except in steps 2, 8 and 11,
                    // which keep waiting for the right digit.
                    if (!isCalled) {
                        if ((setsumeiNo != 2) && (setsumeiNo != 8) && (setsumeiNo != 11)) {
                            selected.x = -1;
                            selected.y = -1;
                            iv.fukidashiNo = 0;
                            if(md.mlevel <= 2 && selectedHint == false && !md.loose){
                                dispHint = true;
                            }
                            iv.invalidate();
                        }
                    }
                }
            }
            }

        }

        /**
         * Animators driven by MyTimerTask: each has a counter or flag that marks it active and a
         * step method called once per tick, and the start methods arm the counter and create the
         * shared timer when it is not running.
         */
        public class anime {

            /**
             * Shakes the breaking cells for 20 ticks, about 0.8 s, then hands over to delCell.
             */
            class vibBom {
                final int times = 20;
                int timesCounter = 0;

                vibBom() {

                }

                /**
                 * deltax is +1 on odd counts and -1 on even ones, so the bombs swing 1% of the
                 * width each way; reaching 0 ends the shake.
                 */
                void Vibing() {
                    if (--timesCounter <= 0) {
                        vibOver();
                        return;
                    }

                    if ((timesCounter % 2) == 1) {
                        deltax = 1;
                    } else {
                        deltax = -1;
                    }
                }

                void vibOver() {
                    deltax = 0;
                    timesCounter = 0;
                    // MyTimerTask checks dc after vb, so the first burst step runs in the same
                    // tick the shake ends.
                    dc.startDelCell();
                }

                /**
                 * Reuses a running timer; otherwise a daemon Timer fires first after 40 ms and
                 * then every 40 ms.
                 */
                void startVibe() {
                    timesCounter = times;
                    if (mTimer == null) {
                        // タイマーの初期化処理
                        timerTask = new MyTimerTask();
                        mTimer = new Timer(true);
                        mTimer.schedule(timerTask, 40, 40);
                    }
                }

                int deltax = 0;
            }

            class replace {
                Point vvector = new Point(0, 0);
                int toReplace = -1;
                int time = 20, timeCounter = 0;
                Point pos = new Point(-1, -1);

                replace() {

                }

                void startReplace(Point initialPos, Point targetPos, int Num) {
                    // The per-tick step uses integer division, e.g. a move of (100, 50) over 20
                    // ticks gives (5, 2) per tick.
                    vvector = new Point((targetPos.x - initialPos.x) / time, (targetPos.y - initialPos.y) / time);
                    timeCounter = this.time;

                    if (mTimer == null) {
                        // タイマーの初期化処理
                        timerTask = new MyTimerTask();
                        mTimer = new Timer(true);
                        mTimer.schedule(timerTask, 40, 40);
                    }
                }

                void replacing() {
                    pos.x += vvector.x;
                    pos.y += vvector.y;

                    if (--timeCounter <= 0) {
                        replaceOver();
                    }
                }

                void replaceOver() {
                    timeCounter = 0;
                    toReplace = 0;
                }
            }

            /**
             * Changes one cell's digit over 20 ticks, swapping the shown digit halfway, then
             * commits it and evaluates the grid.
             */
            class changeShape {
                int address = 0, beforeNum = 0, afterNum = 0;
                int dispnum = 0;
                int times = 20, timesCounter = 0;

                void startToChangeShape(int address, int beforeNum, int afterNum) {
                    // Picking a number clears the answer highlight.
                    iv.selectedHint = false;
                    timesCounter = times;
                    this.address = address;
                    this.beforeNum = beforeNum;
                    this.afterNum = afterNum;
                    dispnum = beforeNum;

                    if (mTimer == null) {
                        // タイマーの初期化処理
                        timerTask = new MyTimerTask();
                        mTimer = new Timer(true);
                        mTimer.schedule(timerTask, 40, 40);
                    }
                }

                void halfway() {
                    dispnum = afterNum;
                }

                void changing() {
                    timesCounter--;

                    if (timesCounter == (times / 2)) {
                        halfway();
                    }

                    if (timesCounter <= 0) {
                        timesCounter = 0;
                        changeOver();
                    }
                }

                /**
                 * The new digit is written before chkByeBye runs. afterNum is at least 1, so the
                 * grid is never empty here and the result is 1 (start the shake) or 0 (failure).
                 */
                void changeOver() {
                    timesCounter = 0;
                    iv.tp.selected.x = -1;
                    iv.tp.selected.y = -1;
                    md.matrix[address / 10][address % 10] = afterNum;

                    if (md.chkByeBye() > 0) {
                        // In step 3 the shake waits for the next tap, which starts it in onDn.
                        if (setsumeiNo != 3) {
                            vb.startVibe();
                        }
                    } else {
                        iv.sp.shippaiStart();
                        md.loose = true;
                        // Title.sd.gd.addWLT is called only from level 2 up.
                        if(md.mlevel >= 2){
                            Title.sd.gd.addWLT(false, 0);
                        }
                    }
                }

            }

            /**
             * Bursts each breaking cell into 16 pieces over 15 ticks (0.6 s) and plays the burst
             * sound.
             */
            class delCell {
                SoundPool soundPool;
                int spLdId;
                int time = 15, timeCounter = 0;
                final float g = -1;

                class cells {
                    /**
                     * The piece index picks a preset velocity: x speed depends on the column (-2,
                     * -1, +1, +2 for k%4 = 0..3), so pieces spread out from the middle, with a
                     * small starting y speed.
                     */
                    class item {
                        PointF currentPos;
                        PointF vvector;

                        item(float l, float t, int i) {
                            currentPos = new PointF(l, t);
                            switch (i) {
                                default:
                                    vvector = new PointF(0, 0);
                                    break;
                                case 0:
                                    vvector = new PointF(-20f / 10f, 0.1f);
                                    break;
                                case 1:
                                    vvector = new PointF(-10f / 10f, 0.3f);
                                    break;
                                case 2:
                                    vvector = new PointF(10f / 10f, 0.2f);
                                    break;
                                case 3:
                                    vvector = new PointF(20f / 10f, 0.4f);
                                    break;
                                case 4:
                                    vvector = new PointF(-20f / 10f, -0.2f);
                                    break;
                                case 5:
                                    vvector = new PointF(-10f / 10f, 0f);
                                    break;
                                case 6:
                                    vvector = new PointF(+10f / 10f, -0.1f);
                                    break;
                                case 7:
                                    vvector = new PointF(+20f / 10f, -0.3f);
                                    break;
                                case 8:
                                    vvector = new PointF(-20f / 10f, -0.2f);
                                    break;
                                case 9:
                                    vvector = new PointF(-10f / 10f, -0.3f);
                                    break;
                                case 10:
                                    vvector = new PointF(+10f / 10f, -0.6f);
                                    break;
                                case 11:
                                    vvector = new PointF(+20f / 10f, -0.4f);
                                    break;
                                case 12:
                                    vvector = new PointF(-20f / 10f, -0.5f);
                                    break;
                                case 13:
                                    vvector = new PointF(-10f / 10f, -0.9f);
                                    break;
                                case 14:
                                    vvector = new PointF(+10f / 10f, -0.6f);
                                    break;
                                case 15:
                                    vvector = new PointF(+20f / 10f, -0.5f);
                                    break;
                            }
                        }
                    }

                    item[] items = new item[4 * 4];
                    int address;

                    cells(int address) {
                        this.address = address;
                        int i = address / 10;
                        int j = address % 10;
                        Point temp = convertCellToPos(j, i);
                        for (int k = 0; k < 4 * 4; k++) {
                            // Piece k starts at column k%4 and row k/4 of the cell's 4x4 tiles, so
                            // the pieces first form the whole cell.
                            items[k] = new item(temp.x + canvasX * cellsize.x / 4 * (k % 4), temp.y + canvasY * cellsize.y / 4 * (k / 4), k);
                        }
                    }

                    /**
                     * Each tick x moves vvector.x/50 of the width (2 gives 4%) and y moves
                     * vvector.y percent of the height, then y speed grows by 3 plus the piece's
                     * row, so lower pieces drop faster; e.g. piece 0 moves 0.1% down, then 3.1%,
                     * then 6.1%.
                     */
                    void bursting() {
                        for (int k = 0; k < 4 * 4; k++) {
                            float under1 = 3 + k/4;
                            items[k].currentPos.x += canvasX * items[k].vvector.x / 50;
                            items[k].currentPos.y += canvasY * items[k].vvector.y / 100;
                            items[k].vvector.y += under1;
                        }
                    }

                }

                ArrayList<cells> cls;

                delCell() {
                    soundPool = null;
                    timeCounter = 0;

                    cls = new ArrayList<cells>();

                    // Before API 21 the old constructor is used; from 21 the builder with media
                    // attributes and two streams.
                    if (Build.VERSION.SDK_INT < 21) {
                        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    } else {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();

                        // ここでは SoundPool.Builder() を使用 (代わりに new SoundPool() も使用可能だがDeprecated)
                        soundPool = new SoundPool.Builder()
                                .setAudioAttributes(audioAttributes)
                                .setMaxStreams(2)
                                .build();
                    }

                    // SoundPool loads in the background, so a play issued before loading finishes
                    // can be silent.
                    spLdId = soundPool.load(MainActivity.this, R.raw.mixed, 1);
                }

                void startDelCell() {
                    try {
                        soundPool.play(spLdId, seVol/9, seVol/9, 1, 0, 1.0f);
                    }
                    catch (Exception e){}

                    // One cells entry per breaking address, positioned from convertCellToPos, so
                    // cellsize must already hold the values from a draw.
                    cls.clear();
                    for (int i = 0; i < md.breaking.size(); i++) {
                        cls.add(new cells(md.breaking.get(i)));
                    }
                    timeCounter = time;
                }

                void bursting() {
                    // On the last tick burstingOver runs first and empties cls, so the loop below
                    // moves nothing.
                    if (--timeCounter <= 0) {
                        burstingOver();
                    }

                    for (int i = 0; i < cls.size(); i++) {
                        cls.get(i).bursting();
                    }
                }

                void burstingOver() {
                    cls.clear();
                    timeCounter = 0;
                    if (setsumeiNo == 4) {
                        tp.allowTap = true;
                    }
                    // startFalling sets fallingOver to false even when nothing moves, so
                    // MyTimerTask calls falling() next tick and over() then clears the breaking
                    // cells and re-checks the grid.
                    if (fl.startFalling() == false) {
                        // When nothing falls the breaking cells are zeroed here; breaked stays
                        // true only if breaking held no address inside the grid, and that is
                        // treated as a failure.
                        boolean breaked = true;
                        for (int i = 0; i < md.sizeTate; i++) {
                            for (int j = 0; j < md.sizeYoko; j++) {
                                for (int k = 0; k < md.breaking.size(); k++) {
                                    if (md.breaking.get(k) == i * 10 + j) {
                                        md.matrix[i][j] = 0;
                                        breaked = false;
                                    }
                                }
                            }
                        }

                        if (breaked) {
                            sp.shippaiStart();
                            md.loose = true;
                        }
                    }
                }
            }

            /**
             * fallingOver true means no fall is running; while false, MyTimerTask calls falling()
             * every tick.
             */
            class fall {
                boolean fallingOver;
                SoundPool soundPool;
                int spLdId;

                /**
                 * One cell dropping from address to distAddress; it touches the target three
                 * times, bouncing on the first two, before it settles.
                 */
                class cells {
                    PointF distPos, currentPos;
                    int bound = 0;
                    boolean fallOver = true;

                    cells() {

                    }

                    int address;
                    int distAddress;
                    final float g = 0.5f;
                    float v = 10;

                    cells(int address, int distAddress) {
                        this.address = address;
                        this.distAddress = distAddress;
                        fallOver = false;
                        bound = 0;

                        Point temp;

                        temp = convertCellToPos(distAddress % 10, distAddress / 10);
                        distPos = new PointF(temp.x, temp.y);
                        temp = convertCellToPos(address % 10, address / 10);
                        currentPos = new PointF(temp.x, temp.y);
                        // Speed starts at 0, not the field's 10, and grows by g each tick; y moves
                        // v percent of the height, e.g. after four ticks 0+0.5+1+1.5 = 3%.
                        v = 0;
                    }

                    boolean moveItem() {
                        if (fallOver) {
                            return true;
                        }

                        currentPos.y += canvasY * v / 100;
                        v += g;
                        // The first two contacts put the cell 1 px above the target and reverse
                        // its speed at a fifth, e.g. hitting at 6 bounces at -1.2; the third
                        // contact settles it.
                        if (currentPos.y >= distPos.y) {
                            if (++bound > 2) {
                                // Step 8 freezes the ticks through setsumeiYokushi and advances to
                                // 9; step 10 advances to 11.
                                if(setsumeiNo == 8){
                                    setsumeiYokushi = true;
                                    iv.chSetsumei(true);
                                }
                                if(setsumeiNo == 10){
                                    iv.chSetsumei(true);
                                }
                                fallOver = true;
                                return true;
                            } else {
                                currentPos.y = distPos.y - 1;
                                v = -v / 5f;

                            }
                        }

                        return false;
                    }

                }

                ArrayList<cells> cls = new ArrayList<cells>();

                fall() {
                    cls = new ArrayList<cells>();


                    fallingOver = true;
                }

                /**
                 * Each tick moves every falling cell. When one cell in a column finishes bouncing,
                 * that whole column is settled in the matrix at once: its breaking cells are
                 * zeroed, the remaining numbers are packed down, and the column's entries are
                 * removed from cls and md.breaking. The break restarts the scan because cls has
                 * just been shortened; cells already moved in this tick are not moved again.
                 * allOver stays true only when no cell is left moving, and then over() takes over.
                 */
                void falling() {
                    boolean allOver = true;
                    // Cells stepped in this tick, so a rescan after the list shrinks does not move
                    // them twice.
                    ArrayList<cells> moved = new ArrayList<cells>();

                    boolean shiftOver = true;

                    while (shiftOver) {
                        shiftOver = false;
                        for (int i = 0; i < cls.size(); i++) {
                            // moveItem() is called inside the condition and so advances the cell;
                            // true means it has settled.
                            if (!moved.contains(cls.get(i)) && cls.get(i).moveItem() == true) {
                                int j = cls.get(i).address % 10;

                                // Zeroes every breaking cell of the settled cell's column before
                                // the column is packed.
                                for (int k = 0; k < md.breaking.size(); k++) {
                                    if (md.breaking.get(k) % 10 == j) {
                                        md.matrix[md.breaking.get(k) / 10][j] = 0;
                                    }
                                }

                                boolean kept = false;

                                // Packs the column: scan from the second-to-last row upward, move
                                // the first digit with an empty cell under it down one row, and
                                // rescan; top-to-bottom [3,0,0] becomes [0,3,0] and then [0,0,3].
                                while (!kept) {
                                    kept = true;
                                    for (int k = md.sizeTate - 2; k >= 0; k--) {
                                        if (md.matrix[k + 1][j] == 0) {
                                            if (md.matrix[k][j] != 0) {
                                                md.matrix[k + 1][j] = md.matrix[k][j];
                                                md.matrix[k][j] = 0;
                                                // Set only when a digit actually moved, which makes
                                                // the outer loop scan cls again.
                                                shiftOver = true;
                                                kept = false;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // The column's falling cells and breaking entries are removed back
                                // to front, so removals do not shift the indexes still to visit.
                                for (int k = cls.size() - 1; k >= 0; k--) {
                                    if (cls.get(k).address % 10 == j) {
                                        cls.remove(k);
                                    }
                                }

                                for (int k = md.breaking.size() - 1; k >= 0; k--) {
                                    if (md.breaking.get(k) % 10 == j) {
                                        md.breaking.remove(k);
                                    }
                                }

                                // cls has just shrunk, so the scan restarts.
                                break;
                            }
                            moved.add(cls.get(i));
                            allOver = false;
                        }
                    }

                    if (allOver) {
                        over();
                    }
                }

                void over() {
                    // Zeroes breaking cells still in the matrix, such as those in columns where
                    // nothing fell.
                    for (int i = 0; i < md.breaking.size(); i++) {
                        md.matrix[md.breaking.get(i) / 10][md.breaking.get(i) % 10] = 0;
                    }

                    cls.clear();
                    if (setsumeiNo == 5) {
                        tp.allowTap = true;
                    }
                    if (setsumeiNo == 12) {
                        iv.chSetsumei(true);
                    }
                    fallingOver = true;

                    // Re-checks the settled grid: above 0 the chain continues (steps 5 and 8 wait
                    // for a tap instead), below 0 the grid is empty and counts as a clear, 0 is a
                    // failure.
                    int over = md.chkByeBye();
                    if (over > 0) {
                        if (setsumeiNo == 8 || setsumeiNo == 5) {

                        } else {
                            vb.startVibe();
                        }
                    } else if (over < 0) {
                        //クリアしたかどうか
                        if(!Title.sd.gd.checkClearedGames(md.mlevel, md.mName)){
                            // Measured up to the last number pick, so the chain animations are not
                            // counted.
                            clearedTime = finaltap - startTime;
                            if(md.mlevel >= 2){
                                Title.sd.gd.addWLT(true, clearedTime);
                            }
                        }
                        Title.sd.gd.AddData(md.mlevel, md.mName);

                        scss.moveStart();
                    } else {
                        iv.sp.shippaiStart();
                        md.loose = true;
                        if(md.mlevel >= 2){
                            Title.sd.gd.addWLT(false, 0);
                        }
                    }
                }

                /**
                 * For each non-empty cell that is neither in the bottom row nor breaking, the fall
                 * distance is the number of breaking cells below it in its column; e.g.
                 * top-to-bottom [4,1,2] with rows 1 and 2 breaking drops the 4 two rows, while
                 * only row 2 breaking drops the 4 and the 1 one row each.
                 */
                boolean startFalling() {
                    cls.clear();
                    fallingOver = false;

                    for (int i = 0; i < md.sizeTate; i++) {
                        for (int j = 0; j < md.sizeYoko; j++) {
                            if ((md.matrix[i][j] != 0) && (i != md.sizeTate - 1)) {
                                int numOfMove = 0;

                                for (int k = i + 1; k < md.sizeTate; k++) {
                                    for (int l = 0; l < md.breaking.size(); l++) {
                                        if (md.breaking.get(l) == k * 10 + j) {
                                            numOfMove++;
                                        }
                                    }
                                }
                                for (int k = 0; k < md.breaking.size(); k++) {
                                    if (md.breaking.get(k) == i * 10 + j) {
                                        numOfMove = 0;
                                    }
                                }

                                if (numOfMove != 0) {
                                    cls.add(new cells(i * 10 + j, (i + numOfMove) * 10 + j));
                                }
                            }
                        }
                    }

                    for (int k = 0; k < cls.size(); k++) {
                        cls.get(k).fallOver = false;
                    }


                    // True when at least one cell has to fall.
                    if (cls.size() == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }

                void delSoundPool(){
                    if(soundPool != null){
                        soundPool.release();
                    }
                    soundPool = null;
                }
            }

            /**
             * Failure sequence: waitCnt counts 60 ticks down, with bmpHikoki in the first half,
             * the fading images in the second, and retry only once it reaches 0.
             */
            class shippai{
                final int wait = 60;
                boolean disp;
                int waitCnt;
                int failCnt = 0;

                shippai(){
                    init();
                }

                void init(){
                    waitCnt = 0;
                    disp = false;
                }

                void shippaiStart(){
                    waitCnt = wait;
                    disp = true;
                }

                /**
                 * waitCnt counts 60 ticks (2.4 s). When it runs out above level 1 and an ad is shown
                 * or a new one is requested, dispingInterstitial blocks the back key until an ad
                 * listener callback clears it.
                 * The ad is shown only after more than 3 counted failures, then with a 1 in 3
                 * chance, and failCnt restarts at 0 when it is shown. Without a loaded ad, a new
                 * load is requested and failCnt does not advance.
                 */
                void waiting(){
                    if(--waitCnt <= 0){
                        waitCnt = 0;
                        if(md.mlevel > 1){
                            // ad
                            if (interstitialAd.isLoaded()) {
                                Random rand = new Random();
                                rand.setSeed(System.currentTimeMillis());
                                if((++failCnt > 3) && (rand.nextInt(3) == 0)){
                                    failCnt = 0;
                                    dispingInterstitial = true;
                                    interstitialAd.show();
                                }

                            } else {
                                dispingInterstitial = true;
                                interstitialAd.loadAd(new AdRequest.Builder().build()); // 次回を読み込む
                            }
                        }
                    }
                }
            }

            class success {
                boolean urawaza = true;
                int donLdId, hyuLdId;
                SoundPool spDon = null, spHyu = null;
                MediaPlayer mediaPlayer = null;
                long loadHyuTime = 0;

                /**
                 * While set, MyTimerTask keeps calling moveLM and onResume leaves the play music
                 * stopped.
                 */
                boolean moving = false;

                class hanabi {
                    class shin{
                        Point pos;
                        float r, v;

                        final int clsTimes = 60;
                        int clsTimeCounter;

                        /**
                         * Coordinates use the 0..100 scale with y up; launch speed is a random 170
                         * to 219.
                         */
                        shin(int posX){
                            cls = new ArrayList<cells>();
                            r = 5;
                            pos = new Point(posX, 0);
                            Random rand = new Random();
                            v = 170 + rand.nextInt(50);
                            clsTimeCounter = clsTimes;
                        }

                        /**
                         * pos.y is an int, so each step truncates v/30; g here resolves to
                         * hanabi's g of 8. The rise ends when v drops to 1 or below, e.g. 22 ticks
                         * for a speed of 170.
                         */
                        void shinMoving(){
                            r -= 0.05f;
                            if(r <= 0.1f)r = 0.1f;
                            pos.y += v/30;
                            v -= g;

                            // Plays the whistle once per hanabi, no sooner than 300 ms after
                            // moveStart loaded the sounds, and only when not paused, at 15% of the
                            // effect volume.
                            if(startHyu == false & System.currentTimeMillis() - loadHyuTime > 300){
                                startHyu = true;
                                if(pausing == false) {
                                    try {
                                        hyuId = spHyu.play(hyuLdId, seVol/9*0.15f, 0.15f*(seVol/9), 1, 0, 1.0f);
                                    }
                                    catch (Exception e){}
                                }
                            }

                            if(v <= 1){
                                shinMovingOver();
                            }
                        }

                        /**
                         * Stops the whistle, plays the burst sound, and replaces the shell with 4
                         * rings of 12 particles (48 in all) at ring speeds 60 to 90 times the
                         * 0.1-long directions, each ring in one of four random colors. clsTimes
                         * here is shin's 60, so the particles last 60 ticks, not hanabi's 50.
                         */
                        void shinMovingOver(){
                            try {
                                spHyu.stop(hyuId);
                            }
                            catch (Exception e){}
                            if(pausing == false) {
                                try{
                                    spDon.play(donLdId, seVol/9, seVol/9, 1, 0, 1.0f);
                                }
                                catch (Exception e){}
                            }
                            isShin = false;
                            cls.clear();
                            clsCounter = clsTimes;
                            Random rand = new Random();
                            for(int i = 0; i < 4; i++){
                                float vv = i*10 + 60;
                                int color = Color.BLACK;
                                switch (rand.nextInt(4)){
                                    case 0:
                                        color = Color.GREEN;
                                        break;
                                    case 1:
                                        color = Color.CYAN;
                                        break;
                                    case 2:
                                        color = Color.RED;
                                        break;
                                    case 3:
                                        color = Color.YELLOW;
                                        break;
                                }
                                for(int k = 0; k < 4 * 3; k++) {
                                    cls.add(new cells(new PointF(pos.x, pos.y), new PointF(cellDirection[k].x * vv, cellDirection[k].y*vv), color));
                                }
                            }
                        }
                    }
                    class cells{
                        final float g = 1F;
                        PointF pos;
                        PointF v;
                        float r;
                        int color;

                        cells(PointF pos, PointF v, int color){
                            this.pos = pos;
                            this.v = v;
                            r = 5;
                            this.color = color;
                        }

                        /**
                         * Particles move v/20 per tick, lose 1 of upward speed per tick and shrink
                         * by 0.1 down to a floor of 0.1.
                         */
                        void hnbClMoving(){
                            pos.x += v.x/20;
                            pos.y += v.y/20;
                            v.y -= g;

                            r -= 0.1f;
                            if(r <= 0.1f)r = 0.1f;
                        }
                    }

                    ArrayList<cells> cls;
                    shin sn;

                    final int clsTimes = 50;
                    int clsCounter;

                    final float g = 8;
                    /**
                     * Twelve directions 30 degrees apart, each 0.1 long.
                     */
                    final PointF[] cellDirection = new PointF[4 * 3];
                    int hyuId;
                    boolean startHyu = false;
                    boolean isShin = true;

                    hanabi(int posX) {
                        sn = new shin(posX);
                        cls = new ArrayList<cells>();
                        clsCounter = clsTimes;

                        for(int i = 0; i < 4 * 3; i++){
                            double r = i * (Math.PI / 6);
                            float x = (float)Math.cos(r)/10;
                            float y = (float)Math.sin(r)/10;
                            cellDirection[i] = new PointF(x, y);
                        }
                    }

                    /**
                     * Returns true once the particle phase has run out, which tells moveLM to
                     * remove this hanabi.
                     */
                    boolean hanabiMove(){
                        if(isShin == true){ //hanabi
                            if(sn != null){
                                sn.shinMoving();
                            }

                            return false;
                        }
                        else { //cell
                            if(cls != null) {
                                for (int i = 0; i < cls.size(); i++) {
                                    cls.get(i).hnbClMoving();
                                }
                            }
                            if(--clsCounter <= 0){
                                clsCounter = 0;
                                return true;
                            }
                            return false;
                        }
                    }
                }
                ArrayList<hanabi> hnb;

                /**
                 * Fades from 255 to 0 in steps of 5, 51 ticks or about 2 s; reaching 0 shows next
                 * and lets onDn accept it.
                 */
                class msg{
                    boolean disp;
                    int alpha = 255;

                    msg(){
                        alpha = 255;
                    }

                    void startMove(){
                        alpha = 255;
                        disp = true;
                    }

                    void moving(){
                        alpha -= 5;
                        if(alpha <= 0){
                            alpha = 0;
                        }

                    }
                }

                /**
                 * percent falls from 110 to 0 in steps of 2 (55 ticks), and at 0 it starts mg.
                 */
                class logo{
                    int percent = 0;
                    boolean disp = false;

                    void startMove(){
                        disp = true;
                        percent = 110;
                    }

                    void moving(){
                        if(percent <= 0){
                            percent = 0;
                            mg.startMove();
                        }
                        else{
                            percent -= 2;
                        }
                    }
                }
                msg mg = new msg();
                logo lg = new logo();

                /**
                 * The level argument is not used; each success, built on every init, creates its
                 * own clear-music player.
                 */
                success(int level){
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.clear);
                    mediaPlayer.setLooping(false);
                    hnb = new ArrayList<hanabi>();
                }

                /**
                 * ms is the number of shells fired: the level, but at least 1.
                 */
                void moveStart(){
                    int ms = 1;
                    if(md.mlevel == 0){
                        ms = 1;
                    }
                    else {
                        ms = md.mlevel;
                    }

                    // Two pools with ms streams each, one for the burst sound and one for the
                    // whistle.
                    if (Build.VERSION.SDK_INT < 21) {
                        spDon = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                        spHyu = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    } else {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();

                        // ここでは SoundPool.Builder() を使用 (代わりに new SoundPool() も使用可能だがDeprecated)
                        spDon = new SoundPool.Builder()
                                .setAudioAttributes(audioAttributes)
                                .setMaxStreams(ms)
                                .build();
                        spHyu = new SoundPool.Builder()
                                .setAudioAttributes(audioAttributes)
                                .setMaxStreams(ms)
                                .build();
                    }

                    donLdId = spDon.load(MainActivity.this, R.raw.don3, 1);
                    hyuLdId = spHyu.load(MainActivity.this, R.raw.hyu, 1);

                    loadHyuTime = System.currentTimeMillis();

                    // Stops the play music for the clear music; the next problem creates a new
                    // player.
                    mp.stop();
                    mediaPlayer.setVolume((float)bgmVol/9, (float)bgmVol/9);
                    mediaPlayer.start();
                    moving = true;

                    dispHint = false;


                    lg.startMove();
                    hnb.clear();
                    Random rand = new Random();
                    // Shells alternate around 75 and 25 and are shifted by 20 - nextInt(40), i.e.
                    // -19 to +20, so the first lands at 56 to 95 and the second at 6 to 45.
                    for(int i = 0; i < ms; i++){
                        int posX;
                        if(i%2 == 0) {
                            posX = 75;
                        }
                        else {
                            posX = 25;
                        }
                        posX += (20 - rand.nextInt(40));

                        hanabi hb = new hanabi(posX);
                        hnb.add(hb);
                    }
                }
                /**
                 * Each tick: the logo moves until mg starts, mg fades, and every hanabi advances;
                 * when the last one is removed a new batch of mlevel+2 is fired, so the sequence
                 * keeps going while moving is set.
                 */
                void moveLM(){
                    if(mg.disp == false){
                        lg.moving();
                    }
                    if(mg.disp == true && mg.alpha != 0){
                        mg.moving();
                    }
                    for (int i = 0; i < hnb.size(); i++) {
                        if(hnb.get(i).hanabiMove() == true){
                            hnb.remove(i);

                            if(hnb.size() == 0){
                                Random rand = new Random();
                                for(int j = 0; j < md.mlevel + 2; j++){
                                    int posX;
                                    if(j%2 == 0) {
                                        posX = 75;
                                    }
                                    else {
                                        posX = 25;
                                    }
                                    posX += (20 - rand.nextInt(40));

                                    hanabi hb = new hanabi(posX);
                                    hnb.add(hb);
                                }
                            }
                        }
                    }
                }

                /**
                 * The fields are nulled after release, so a second call does nothing.
                 */
                void deleteSp() {
                    if(spDon != null){
                        spDon.release();}
                    spDon = null;
                    if(spHyu != null){
                        spHyu.release();}
                    spHyu = null;
                }

            }


        }


        /**
         * Jumps straight to a step and loads its image.
         */
        void chSetsumei(int num){
            setsumeiNo = num;
            loadSetsumei();
        }
        /**
         * true advances one step, false ends the sequence with -1; steps 5, 6 and 9 set allowTap
         * on arrival.
         */
        void chSetsumei(boolean plus){
            if(plus){
                setsumeiNo++;
            }
            else {
                setsumeiNo = -1;
            }

            if ((setsumeiNo == 5) || (setsumeiNo == 6) || (setsumeiNo == 9)) {
                tp.allowTap = true;
            }

            loadSetsumei();
        }

        void loadSetsumei(){
             // bitmap取得
            Resources res = getResources();
            // The default case falls into case 0, so -1 loads setsumei0, which onDraw does not
            // show while setsumeiNo is negative.
            switch (setsumeiNo){
                default:
                case 0:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei0);
                    break;
                case 1:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei1);
                    break;
                case 2:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei2);
                    break;
                case 3:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei3);
                    break;
                case 4:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei4);
                    break;
                case 5:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei5);
                    break;
                case 6:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei6);
                    break;
                case 7:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei7);
                    break;
                case 8:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei8);
                    break;
                case 9:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei9);
                    break;
                case 10:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei10);
                    break;
                case 11:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei11);
                    break;
                case 12:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei12);
                    break;
                case 13:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei13);
                    break;
                case 14:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei14);
                    break;
                case 15:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei100);
                    break;
                case 16:
                    bmpSetsu= BitmapFactory.decodeResource(res, R.drawable.setsumei101);
                    break;
            }
        }

        /**
         * Returns a cell's top-left pixel from (column, row). The grid starts 5% in and 15% down,
         * and grids wider than tall move down by a = columns - rows slots so they sit at the
         * bottom of the biggerNum slots; e.g. a 2x3 grid with canvasY 725 puts row 0 at 108 + 193
         * = 301.
         */
        Point convertCellToPos(int x, int y) {
            int a = 0;
            if(md.sizeTate < md.sizeYoko){
                a = md.sizeYoko - md.sizeTate;
            }

            return new Point(canvasX*5/100 + (int)(canvasX * x * cellsize.x), canvasY * 15/100 + (int)(canvasY * (y+a) * cellsize.y));
        }

        /**
         * Releases the sound pools, stops the timer, recycles the bitmaps and finishes the
         * activity; reached from the back key, the back button, the last next and timerStop.
         */
        void finrecycle(){
            iv.scss.deleteSp();

            iv.fl.delSoundPool();
            iv.dc.soundPool.release();

            if(mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            for(int j = 0; j < bmpAddSuji.length; j++) {
                if (bmpAddSuji[j] != null) {
                    bmpAddSuji[j].recycle();
                    bmpAddSuji[j] = null;
                }
            }

            if (bmpIruka != null) {
                bmpIruka.recycle();
            }
            for(int j = 0; j < bmpFukidashi.length; j++) {
                if(bmpFukidashi[j] != null) {
                    bmpFukidashi[j].recycle();
                    bmpFukidashi[j] = null;
                }
            }
            for(int j  = 0; j < bmpSetsumei.length; j++) {
                if (bmpSetsumei[j] != null) {
                    bmpSetsumei[j].recycle();
                    bmpSetsumei[j] = null;
                }
            }
            if(bmpHaikei != null) {
                bmpHaikei.recycle();
                bmpHaikei = null;
            }
            if(bmpIgeta != null) {
                bmpIgeta.recycle();
                bmpIgeta = null;
            }
            if(bmpBom != null) {
                bmpBom.recycle();
                bmpBom = null;
            }
            if(bmpKumo != null) {
                bmpKumo.recycle();
                bmpKumo = null;
            }
            if(bmpHikoki != null) {
                bmpHikoki.recycle();
                bmpHikoki = null;
            }
            if(bmpNext != null) {
                bmpNext.recycle();
                bmpNext = null;
            }
            if(bmpBack != null) {
                bmpBack.recycle();
                bmpBack = null;
            }
            if(bmpRetry != null) {
                bmpRetry.recycle();
                bmpRetry = null;
            }
            for(int j  = 0; j < bmpShippai.length; j++) {
                if(bmpShippai[j] != null) {
                    bmpShippai[j].recycle();
                    bmpShippai[j] = null;
                }
            }
            if(bmpHint != null) {
                bmpHint.recycle();
                bmpHint = null;
            }

            MainActivity.this.finish();
        }

        // タッチ処理を記述
        // 引数にmotionEvent型のevent変数がある
        // motionEventはタッチした場所などの情報を持っている
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // 押した時の処理
            // MotionEvent.ACTION_DOWN定数は画面を押した時に発生
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (tp != null) {
                    tp.onDn((int) event.getX(), (int) event.getY());
                    return true;
                }
            }
            else
            // 離したときの処理
            // MotionEvent.ACTION_UP定数は画面を離した時に発生
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Once armed, a release in the top-right 10% by 10% corner shows the answer cell;
                // a release anywhere else disarms the gesture.
                if(tp.urawaza == true){
                    if(event.getX() > (canvasX * 9 /10)) {
                        if (event.getY() < (canvasY /10)) {
                            iv.selectedHint = true;
                            iv.fukidashiNo = 3;
                            iv.dispHint = false;

                            iv.invalidate();
                        } else {
                            tp.urawaza = false;
                        }
                    }
                    else {
                        tp.urawaza = false;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the tapped cell as (row, col), or (-1, -1) when none is hit, using the same
         * geometry as convertCellToPos; the comparisons are strict, so a tap exactly on a cell
         * border hits nothing.
         */
        Point getpos(Point tap) {
            int a = 0;
            if(md.sizeTate < md.sizeYoko){
                a = md.sizeYoko - md.sizeTate;
            }
            Rect rcell;
            int rl, rt, rr, rb;
            for (int i = 0; i < md.sizeTate; i++) {
                for (int j = 0; j < md.sizeYoko; j++) {
                    if(iv != null) {
                        rl = canvasX*5/100 + (int) (canvasX * j * cellsize.x);
                        rt = canvasY * 15 / 100 + (int) (canvasY * (i+a) * cellsize.y);
                        rr = canvasX*5/100 + (int) (canvasX * (j + 1) * cellsize.x);
                        rb = canvasY * 15 / 100 + (int) (canvasY * (i+a+1) * cellsize.y);
                        rcell = new Rect(rl, rt, rr, rb);


                        if ((tap.x > rcell.left) && (tap.x < rcell.right) && (tap.y > rcell.top) && (tap.y < rcell.bottom)) {
                            return new Point(i, j);
                        }
                    }
                }
            }

            return new Point(-1, -1);
        }
    }

    //==========================================================================================
    //==+== 遅延スレッド処理 ==+============================================================================
    //==========================================================================================

    // タイマーから指定時間後に呼び出されるメソッド
    public class MyTimerTask extends TimerTask {

        /**
         * Runs on the timer's thread and only posts one frame of work to the UI thread, so all
         * state changes happen there.
         */
        @Override
        public void run() {
            // UIスレッドのハンドラに1コマ分の処理を追加する
            mHandler.post( new  Runnable() {
                @Override
                public void run(){

                    // With timerStop set, the timer is cancelled and the activity released and
                    // finished.
                    if(iv.tp.timerStop == true){

                        // タイマーの処理を終了し、スレッドをpurgeメソッドで破棄する
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;

                        iv.finrecycle();
                    }
                    else {
                        // While set, every animation is frozen; the timer keeps firing but each
                        // tick does nothing until onDn clears it.
                        if (iv.setsumeiYokushi) {
                            return;
                        }
                        // Checks run in a fixed order: an animation started by an earlier check in
                        // the same tick advances at once if its own check comes later (end of the
                        // shake, then the first burst step), but one checked earlier waits for the
                        // next tick (changeOver, then the shake).
                        boolean timerstop = true;
                        if(iv.vb.timesCounter > 0){
                            // The shake counter is held during steps 5 and 6, which keeps the
                            // timer alive until a tap moves on.
                            if ((iv.setsumeiNo != 5)&&(iv.setsumeiNo != 6)) {
                                iv.vb.Vibing();
                            }
                            timerstop = false;
                        }
                        if(iv.rp.timeCounter > 0){
                            iv.rp.replacing();
                            timerstop = false;
                        }
                        if(iv.cs.timesCounter > 0){
                            iv.cs.changing();
                            timerstop = false;
                        }
                        if(iv.dc.timeCounter > 0){
                            iv.dc.bursting();
                            timerstop = false;
                        }
                        if(iv.fl.fallingOver == false){
                            // The fall is held during step 4 and still counts as active.
                            if (iv.setsumeiNo != 4) {
                                iv.fl.falling();
                            }
                            timerstop = false;
                        }
                        if(iv.scss.moving){
                            iv.scss.moveLM();
                            timerstop = false;
                        }
                        if(iv.sp.waitCnt > 0){
                            iv.sp.waiting();
                            timerstop = false;
                        }

                        // When nothing is active the timer is cancelled and nulled so the next
                        // start method creates a new one; the final state is still redrawn.
                        if(timerstop){
                            if(mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            iv.invalidate();
                        }
                        else {
                            iv.invalidate();
                        }
                    }
                }
            });
        }
    }
}
