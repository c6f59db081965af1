/*
 * Draws every screen of a menu activity by hand on one custom ImageView, and drives that menu with
 * a small state machine kept in the view's fields. onCreate reads the saved volumes, creates the
 * shared static helpers (saveData, billing, ImgView) and stacks the view under a bottom-aligned
 * banner ad in a FrameLayout. Touches in ImgView change page, selectedLevel, selectedGameNum,
 * tsuikaNum, startNum and dispErrorCode, then call invalidate so that onDraw repaints from those
 * fields. The start button hands the chosen stage range to MainActivity through startMainActivity.
 * onActivityResult and onKeyDown step the same fields back.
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
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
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
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class Title extends Activity {

	/**
	 * These fields are static so the nested view can reach them through the outer class; each
	 * onCreate assigns a new value to every one of them except additional.
	 */
	static ImgView iv;
	static FrameLayout fl;
	static boolean debug;
	static saveData sd;
	static billing bl;
	/**
	 * Indexed by selectedLevel (0..7), so it has one entry per item in itemRect that can be
	 * selected. A value of 5 selects the short single-row stage panel in onDraw, and any other
	 * value selects the tall 5-column grid.
	 */
	static final int [] numOfStage = {5,5,5,5,20,20,20,20};// 各モードの問題、ゲーム数
	/**
	 * Kept in 0..9 by the wrap-around in the touch handler, because onDraw uses each one directly
	 * as an index into bmpSuji.
	 */
	static int seVol, bgmVol;// 効果音、BGMの音量。
	int additional;
	
	/**
	 * Used in onDraw to turn the dp margins into pixels.
	 */
	static DisplayMetrics dm;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		 
		 super.onCreate(savedInstanceState);
		 
		 dm = getResources().getDisplayMetrics(); // 画面の情報	    	 
	        debug = false;
	        sd = new saveData(Title.this);
	        iv = new ImgView(Title.this);
	        bl = new billing(Title.this);
	        // The volumes are read through sd, so sd has to be constructed before these two lines.
	        seVol= sd.id.readSeVol();
	        bgmVol = sd.id.readBgmVol();
	        
	        fl = new FrameLayout(Title.this);
	        setContentView(fl);
	        // iv is the first child of fl and the ad layout is the second. onKeyDown relies on
	        // this: any child past these two is treated as an extra overlay.
	        fl.addView(iv);
	        
	        // 広告の表示。
	        MobileAds.initialize(this,
	                getString(R.string.app_id));
	        
	        // Creates a banner AdView in code, taking its unit id from resources.
	        AdView adView = new AdView(this);
	        adView.setAdUnitId(getString(R.string.unit_id));
	        adView.setAdSize(AdSize.BANNER);
	        
	        // A vertical LinearLayout with bottom gravity fills the frame and pins the banner to
	        // the bottom edge, drawn over iv.
	        LinearLayout l = new LinearLayout(this);
	        l.setOrientation(LinearLayout.VERTICAL);
	        l.setGravity(Gravity.BOTTOM);
	        l.addView(adView);
	        fl.addView(l);
	        
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
	        // Every callback here only writes a debug log line; none of them changes the menu
	        // state.
	        adView.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	                // Code to be executed when an ad finishes loading.
	            	 Log.d("debug", "Code to be executed when an ad finishes loading.");
	            }

	            @Override
	            public void onAdFailedToLoad(int errorCode) {
	                // Code to be executed when an ad request fails.
	            	   Log.d("debug", "Code to be executed when an ad request fails.");
	            }

	            @Override
	            public void onAdOpened() {
	                // Code to be executed when an ad opens an overlay that
	                // covers the screen.
	            	  Log.d("debug", "Code to be executed when an ad opens an overlay that covers the screen.");
	            }

	            @Override
	            public void onAdLeftApplication() {
	                // Code to be executed when the user has left the app.
	            	  Log.d("debug", "Code to be executed when the user has left the app.");
	            }

	            @Override
	            public void onAdClosed() {
	                // Code to be executed when when the user is about to return
	                // to the app after tapping on an ad.
	            	  Log.d("debug", "Code to be executed when when the user is about to return to the app after tapping on an ad.");
	            }
	        });

	    }

	    /**
	     * Passes the selected mode, the first and last stage bounds and both volumes as extras.
	     * Request code 0 is the case that onActivityResult handles.
	     */
	    protected void startMainActivity(int level, int startLevel, int endLevel){
	    	Intent i = new Intent(this, MainActivity.class);
	    	i.putExtra("stage", level);
	    	i.putExtra("start", startLevel);
	    	i.putExtra("end", endLevel);
	    	i.putExtra("seVol", seVol);
	    	i.putExtra("bgmVol", bgmVol);
	    	startActivityForResult(i,0);
	    }
	    
	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// On return from MainActivity the view is redrawn, so newly cleared games show their
			// check marks and unlocks, and sd.gd.seiha is reset.
			switch(requestCode){
			case 0:		
					iv.invalidate();
					sd.gd.seiha = false;
				break;
			default:
			}
		}

	    @Override
		public void onDestroy(){
			super.onDestroy();
		}

	    //バックキーのイベントを取得
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// バックキーが押下され場合、処理を行う。
			if(event.getAction()==KeyEvent.ACTION_DOWN) {
				if(keyCode==KeyEvent.KEYCODE_BACK) {
					// Back undoes one layer at a time, in this order: remove the top extra view,
					// leave the options page, close the credit panel, and only when none of these
					// applies finish the activity.
					if(fl.getChildCount()>2){// 最後に追加されたビューを外す。
						fl.removeViewAt(fl.getChildCount()-1);
					}else{
						if(iv.page == 2){
							iv.page = 1;
							iv.invalidate();
						}else if(iv.dispCredit){
							iv.dispCredit = false;
							iv.invalidate();
						}else{
							finish();
							return true;
						}
					}
					return false;
				}
			}
			// Any other key is left to the platform's own handling.
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * A single view that draws the top menu, the stage panel, the start dialog, the options
		 * page and the message overlays. It also does its own hit-testing against rectangles that
		 * it stores during onDraw.
		 */
		protected class ImgView extends ImageView{
			/**
			 * loadImg fills these at the start of each onDraw and recycleBmp recycles and nulls
			 * them at the end, so they are null between draws.
			 */
			Bitmap bmpTitle, bmpHaikei, bmpLock, bmpCheck,bmpSankaku, bmpSankaku2,
			bmpCredit, bmpTsuica;
			Bitmap[] bmpTitleItem = new Bitmap[10],
					bmpSuji = new Bitmap[10];
			Bitmap[] bmpPage2Title = new Bitmap[4];
			/**
			 * Index 0 and 1 are the first row, 2..7 a 3-by-2 grid, 8 opens the options page and 9
			 * shows the credit. onDraw computes the rectangles and onTouchEvent tests touches
			 * against them.
			 */
			Rect[] itemRect = new Rect[10];
			/**
			 * Width and height of the drawn area. onDraw fits it to a 1.661 width-to-height ratio
			 * inside the canvas.
			 */
			int canvasX = 10,
					canvasY = 10;
			/**
			 * Rebuilt by onDraw so that onTouchEvent can hit-test the credit panel, the set
			 * switcher and the arrow that pages the start value.
			 */
			Rect creditRect = null, tsuikaRect = null,
					kihonOrTsuikaRect = null, sankakuRect = null;
			Rect [] page2IteRect = new Rect[4]; // ページ２タイトル。

			/**
			 * Cycles 0, 20, 40 through the arrow button. It shifts both the number printed in each
			 * stage cell and the stage index a touch selects.
			 */
			int startNum = 0; // そのステージを始めるスタート値。追加コンテンツの2回目〜ここを加算する。
			/**
			 * Holds 0 or one of the codes below. A non-zero value draws an overlay over the page,
			 * and the next touch handles or clears it.
			 */
			int dispErrorCode; // 0以外の時はエラーを表示。
			final static int errorcodeBillSuccess = 1;
			final static int errorcodeBillFail = -1;
			final static int errorcodeDidntBill = -2; // アイテム未購入。
			final static int errorcodeNoSync = -4;
			final static int errorcodeSuccessSomething = 2;

			/**
			 * selectedLevel is -1 while no mode panel is open; otherwise it indexes itemRect and
			 * numOfStage. selectedGameNum is -1 while no start dialog is open; otherwise it is the
			 * zero-based stage index with startNum already added.
			 */
			int selectedLevel = -1,
					selectedGameNum = -1,
					page=1; // トップページは１，オプションは２。
			Bitmap bmpBillSuccess, bmpBillError,
				bmpFailSomething, bmpNobilledMondai, bmpSuccessSomething;

			/**
			 * 0 means the base stage set. 1..bl.maxNum[selectedLevel-4] are the add-on sets, which
			 * only challenge modes (4..7) can switch to.
			 */
			int tsuikaNum = 0;// 追加コンテンツ番号。
			Bitmap bmpKihon;
			Bitmap bmpNotFound; // ネットワーク不通。
			Bitmap bmpMikonyu; // 未購入。
			boolean dispCredit = false; // クレジットを表示するか否か。
			/**
			 * Holds only the unlocked cells, in drawing order. onTouchEvent indexes it with i -
			 * startNum, so it must match the unlock rule used there.
			 */
			ArrayList<Rect> sujiRect = new ArrayList<Rect>();// 数字の位置座標。
		public ImgView(Context context) {
			super(context);
		}

		public ImgView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ImgView(Context context, AttributeSet attrs, int defStyleRes) {
			super(context, attrs, defStyleRes);
		}
		
		
	    /**
	     * Decodes every bitmap onDraw needs. onDraw calls this on each draw because recycleBmp
	     * discards the bitmaps afterwards. titleitem8 goes to slot 6 and titleitem7 to slot 7.
	     */
	    private void loadImg(Resources res) {
	    	bmpTitle = BitmapFactory.decodeResource(res,R.drawable.title);
	    	bmpHaikei = BitmapFactory.decodeResource(res,R.drawable.haikei3);
	    	bmpTitleItem[0] = BitmapFactory.decodeResource(res, R.drawable.titleitem1);
			bmpTitleItem[1] = BitmapFactory.decodeResource(res, R.drawable.titleitem2);
			bmpTitleItem[2] = BitmapFactory.decodeResource(res, R.drawable.titleitem3);
			bmpTitleItem[3] = BitmapFactory.decodeResource(res, R.drawable.titleitem4);
			bmpTitleItem[4] = BitmapFactory.decodeResource(res, R.drawable.titleitem5);
			bmpTitleItem[5] = BitmapFactory.decodeResource(res, R.drawable.titleitem6);
			bmpTitleItem[6] = BitmapFactory.decodeResource(res, R.drawable.titleitem8);
			bmpTitleItem[7] = BitmapFactory.decodeResource(res, R.drawable.titleitem7);
			bmpTitleItem[8] = BitmapFactory.decodeResource(res, R.drawable.titleitem9);
			bmpTitleItem[9] = BitmapFactory.decodeResource(res, R.drawable.titleitem11);
			bmpSuji[0] = BitmapFactory.decodeResource(res, R.drawable.suji0);
	    	bmpSuji[1] = BitmapFactory.decodeResource(res, R.drawable.suji1);
	    	bmpSuji[2] = BitmapFactory.decodeResource(res, R.drawable.suji2);
	    	bmpSuji[3] = BitmapFactory.decodeResource(res, R.drawable.suji3);
	    	bmpSuji[4] = BitmapFactory.decodeResource(res, R.drawable.suji4);
	    	bmpSuji[5] = BitmapFactory.decodeResource(res, R.drawable.suji5);
	    	bmpSuji[6] = BitmapFactory.decodeResource(res, R.drawable.suji6);
	    	bmpSuji[7] = BitmapFactory.decodeResource(res, R.drawable.suji7);
	    	bmpSuji[8] = BitmapFactory.decodeResource(res, R.drawable.suji8);
	    	bmpSuji[9] = BitmapFactory.decodeResource(res, R.drawable.suji9);
	        bmpLock = BitmapFactory.decodeResource(res, R.drawable.lock);
	        bmpCheck = BitmapFactory.decodeResource(res, R.drawable.check);
	        bmpSankaku=BitmapFactory.decodeResource(res, R.drawable.sankaku);
	        bmpSankaku2=BitmapFactory.decodeResource(res, R.drawable.sankaku2);
	        bmpPage2Title[0] = BitmapFactory.decodeResource(res, R.drawable.kokaon); // 効果音
	        bmpPage2Title[1] = BitmapFactory.decodeResource(res, R.drawable.bgm); // BGM
	        bmpPage2Title[2] = BitmapFactory.decodeResource(res, R.drawable.tsuika); // 追加
	        bmpPage2Title[3] = BitmapFactory.decodeResource(res, R.drawable.doki); // 同期
	        bmpCredit = BitmapFactory.decodeResource(res, R.drawable.credit);
	        bmpTsuica=BitmapFactory.decodeResource(res, R.drawable.tsuika);
	        bmpBillSuccess = BitmapFactory.decodeResource(res, R.drawable.billsuccess);
			bmpBillError = BitmapFactory.decodeResource(res, R.drawable.billerror);
			bmpNobilledMondai = BitmapFactory.decodeResource(res, R.drawable.nobilledmondai);
			bmpSuccessSomething = BitmapFactory.decodeResource(res, R.drawable.successsomething);
			bmpKihon = BitmapFactory.decodeResource(res, R.drawable.kihon);
			bmpNotFound = BitmapFactory.decodeResource(res, R.drawable.notfound);
			bmpMikonyu = BitmapFactory.decodeResource(res, R.drawable.mikonyu);
	    }
	    
		@Override 
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		}
		
		@Override
		public void onDraw(Canvas canvas){
			Paint	paint=new Paint();

			// 画面の縦横比が1.661未満の場合、強制的に縦を調整。
			int margineY = (int)(50*dm.density); // 余白量。
			int margineX = (int)(75*dm.density); // 余白量。
			float developPer = (float) (canvas.getWidth()-margineX)/(canvas.getHeight()-margineY);
			if(developPer>1.661f){ // 縦が画面に依存する場合。
				canvasY = canvas.getHeight()-margineY; // 縦調整。
				canvasX = canvas.getWidth();
			}else{ // 横が画面に依存する場合。
				canvasX = canvas.getWidth()-margineX; // 横調整。（上下に余白あり）
				canvasY = (int)(canvasX/1.661f);
			}

			// The credit panel takes the middle 80% in both directions. onTouchEvent reuses the
			// same rectangle.
			creditRect = new Rect(canvasX/10, canvasY/10, canvasX*9/10, canvasY*9/10);

			Rect rect;

			Resources res=this.getResources();
			// Every bitmap is decoded here and recycled again at the end of this method, so any
			// bitmap use must stay between the two calls.
			loadImg(res);

			// 背景描画。
			rect=new Rect(0,0, bmpHaikei.getWidth(), bmpHaikei.getHeight());
			Rect rect2=new Rect(0,0,canvasX, canvasY);
			canvas.drawBitmap(bmpHaikei, rect,rect2, paint);

			// タイトル描画。
			rect=new Rect(0,0, bmpTitle.getWidth(), bmpTitle.getHeight());
			rect2=new Rect(canvasX*25/100, canvasY*5/100, canvasX*75/100, canvasY*20/100);
			canvas.drawBitmap(bmpTitle, rect,rect2, paint);

			if(page==1){ // トップページ
				// アイテム持ち場配置。
				for(int i=0;i<itemRect.length;i++){
					if(i<2){ // 標準＆クイックモード。
						itemRect[i] = new Rect(canvasX*12/100 + canvasX*(i%2)*36/100,
								canvasY*28/100 + canvasY*(i/2)*18/100,
								canvasX*12/100 + canvasX*((i%2)+1)*36/100,
								canvasY*28/100 + canvasY*((i/2)+1)*18/100);
					}else if(i<8){ // チャレンジモード。
						int num = i-2;
						itemRect[i] = new Rect(canvasX*7/100 + canvasX*(num%3)*28/100,
								canvasY*28/100 + canvasY*((num/3)+1)*18/100,
								canvasX*7/100 + canvasX*((num%3)+1)*28/100,
								canvasY*28/100 + canvasY*((num/3)+1+1)*18/100);
					}else{
						int num = i-8;
						itemRect[i] = new Rect(canvasX*12/100 + canvasX*(num%2)*36/100,
								canvasY*28/100 + canvasY*((num/2)+3)*18/100,
								canvasX*12/100 + canvasX*((num%2)+1)*36/100,
								canvasY*28/100 + canvasY*((num/2)+1+3)*18/100);
					}
				}

				// アイテムアイコンを描画。
				for(int i=0;i<bmpTitleItem.length; i++){
					rect=new Rect(0,0, bmpTitleItem[i].getWidth(), bmpTitleItem[i].getHeight());
					canvas.drawBitmap(bmpTitleItem[i], rect, itemRect[i], paint);

					// ロック or 完了チェックを描画。
					if(i<8){ // 8番以上はオプション。
						// Unlock rule: item 0 is always open, item 1 opens when
						// checkClearedLevel(0) is true, and items 2..7 open when
						// checkClearedGames(1,0) is true. onTouchEvent repeats the same rule, so
						// the two must change together.
						boolean booYet;
						if(i==0){ // 標準モードの場合、無条件で解放。
							booYet=true;
						}else if(i==1){
							booYet=sd.gd.checkClearedLevel(i-1);
						}else{
							booYet=sd.gd.checkClearedGames(1,0);
						}
						// 未開放の場合。ロックを描画
						if(!booYet){
							rect=new Rect(0,0, bmpLock.getWidth(), bmpLock.getHeight());
							rect2 =new Rect(itemRect[i].centerX(),
									itemRect[i].centerY(),
									itemRect[i].centerX() + itemRect[i].width()/4,
									itemRect[i].centerY() + itemRect[i].height()/2);
							canvas.drawBitmap(bmpLock, rect, rect2, paint);
						}else{

							//解放済みの場合、チェック済み判定。
							if(sd.gd.checkClearedLevel(i)){
								rect=new Rect(0,0, bmpCheck.getWidth(), bmpCheck.getHeight());
								rect2 =new Rect(itemRect[i].centerX(),
										itemRect[i].centerY(),
										itemRect[i].centerX() + itemRect[i].width()/4,
										itemRect[i].centerY() + itemRect[i].height()/2);
								canvas.drawBitmap(bmpCheck, rect, rect2, paint);
							}
						}
					}
				}

				// ステージ選択メニューを描画。
				if(selectedLevel!=-1){
					Rect rectSentaku,rectLevel;
					// Stage counts other than 5 need the tall panel, because 20 cells take four
					// rows.
					if(numOfStage[selectedLevel]!=5){ // チャレンジモードの場合。
						rectSentaku= new Rect (canvasX*10/100,canvasY*2/100,canvasX*90/100,canvasY*98/100);
						rectLevel= new Rect (canvasX*35/100,canvasY*5/100,canvasX*65/100,canvasY*15/100);
					}else{
						rectSentaku= new Rect (canvasX*10/100,canvasY*30/100,canvasX*90/100,canvasY*65/100);
						rectLevel= new Rect (canvasX*35/100,canvasY*30/100,canvasX*65/100,canvasY*40/100);
					}
					paint.setColor(Color.WHITE);
					canvas.drawRect(rectSentaku,paint);
					rect=new Rect(0,0, bmpTitleItem[selectedLevel].getWidth(), bmpTitleItem[selectedLevel].getHeight());
					canvas.drawBitmap(bmpTitleItem[selectedLevel], rect,rectLevel, paint);

					// 数字を描画。
					sujiRect.clear(); // 数字の位置座標セット。
					// Cell unlock: the first cell is always open. In mode 0 a cell needs the
					// previous game cleared; in the other modes every later cell depends on
					// checkClearedGames(1,0).
					for(int i=0; i<numOfStage[selectedLevel];i++){
						boolean check = false;
						if(i==0)check = true;
						else if(selectedLevel==0)check = sd.gd.checkClearedGames(selectedLevel,i-1);
						else check = sd.gd.checkClearedGames(1,0);

						// アンロック済みの場合、数字を描画。
						if(check){
							Rect rect3, suji;
							// Five stages go in one row of cells 16% wide. Twenty stages go in 5
							// columns and 4 rows, each row 17% tall; for example i = 7 lands in
							// column 2, row 1.
							if(numOfStage[selectedLevel]==5){ // 一桁の時の場合、縦は一列。
								// １マスの場所計算。
								suji= new Rect (canvasX*10/100 + canvasX*i*16/100,
										canvasY*38/100,
										canvasX*10/100 + canvasX*(i+1)*16/100 ,
										canvasY*62/100);

								rect3 = new Rect(suji.centerX(), suji.centerY(),suji.right, suji.bottom);// 左上・右下のx座標・y座標の順
								sujiRect.add(suji);
							}else{ // 二桁の場合、縦に大きく描画していく。
								// １マスの場所計算。
								suji= new Rect (canvasX*10/100 + canvasX*(i%5)*16/100,
										canvasY*15/100 + canvasY*(i/5)*17/100,
										canvasX*10/100 + canvasX*((i%5)+1)*16/100 ,
										canvasY*15/100 + canvasY*((i/5)+1)*17/100);
								rect3 = new Rect(suji.centerX(), suji.centerY(),suji.right, suji.bottom);// 左上・右下のx座標・y座標の順
								sujiRect.add(suji);
							}

							// 数字を描画。
							// １桁の場合。
							int number = i+1 + startNum;
							// Since && binds looser than |, this reads (tsuikaNum==0 | bought) &&
							// number<=50. The non-short-circuit | still calls getIsBought on the
							// base set.
							if(tsuikaNum==0|bl.getIsBought(selectedLevel, tsuikaNum)
								&&number<=50){ // 購入してればいい。
								if(number<10){
									rect=new Rect(0,0, bmpSuji[number].getWidth(), bmpSuji[number].getHeight());
									rect2=new Rect(suji.left+suji.width()/6, suji.top, suji.right-suji.width()/6, suji.bottom);
									canvas.drawBitmap(bmpSuji[number], rect,rect2, paint);
								}else{ // ２桁の場合。
									rect=new Rect(0,0, bmpSuji[number/10].getWidth(), bmpSuji[number/10].getHeight());
									rect2=new Rect(suji.left, suji.top, suji.right-suji.width()*2/5, suji.bottom);
									canvas.drawBitmap(bmpSuji[number/10], rect,rect2, paint);
									rect=new Rect(0,0, bmpSuji[number%10].getWidth(), bmpSuji[number%10].getHeight());
									rect2=new Rect(suji.left+suji.width()*2/5, suji.top, suji.right, suji.bottom);
									canvas.drawBitmap(bmpSuji[number%10], rect,rect2, paint);
								}
							}

							// ↑の処理で計算された数字から、チェック済みか判定。
							int stagePlus = 0;
							if(tsuikaNum!=0){
								stagePlus = (tsuikaNum-1) * 50 + 20;
							}
							int checkGameNum = i + stagePlus + startNum;
							if(sd.gd.checkClearedGames(selectedLevel,checkGameNum)
									&&number<=50){
								rect=new Rect(0,0, bmpCheck.getWidth(), bmpCheck.getHeight());
								canvas.drawBitmap(bmpCheck, rect, rect3, paint);
							}
						}else{ // ロック描画。
							rect=new Rect(0,0, bmpLock.getWidth(), bmpLock.getHeight());
							rect2 =new Rect(canvasX*18/100 + canvasX*i*16/100,
									canvasY*41/100,
									canvasX*10/100 + canvasX*(i+1)*16/100,
									canvasY*59/100);
							canvas.drawBitmap(bmpLock, rect, rect2, paint);
						}
					}

					// 下のラインは基本・追加の切り替えボタン。
					kihonOrTsuikaRect=new Rect(rectSentaku.left+rectSentaku.width()*1/3,
								rectSentaku.bottom - rectSentaku.height()/7, rectSentaku.right-rectSentaku.width()*1/3,
									rectSentaku.bottom);
					tsuikaRect=new Rect(kihonOrTsuikaRect.right,
								kihonOrTsuikaRect.top, kihonOrTsuikaRect.right+ kihonOrTsuikaRect.width()/2,
							 		kihonOrTsuikaRect.bottom);
					sankakuRect=new Rect(rectSentaku.left + rectSentaku.width()/100,
							kihonOrTsuikaRect.top+kihonOrTsuikaRect.height()/10,
							rectSentaku.left + rectSentaku.width()/6,
							kihonOrTsuikaRect.bottom- kihonOrTsuikaRect.height()/10);
					// Only challenge modes draw the switcher. A set that is not bought shows no
					// arrow, so startNum cannot be paged through it from the drawn controls.
					if(selectedLevel>=4){
						if(tsuikaNum!=0){
							rect=new Rect(0,0, bmpTsuica.getWidth(), bmpTsuica.getHeight());
							canvas.drawBitmap(bmpTsuica, rect, kihonOrTsuikaRect, paint);
							rect=new Rect(0,0, bmpSuji[tsuikaNum].getWidth(), bmpSuji[tsuikaNum].getHeight());
							canvas.drawBitmap(bmpSuji[tsuikaNum], rect, new Rect(tsuikaRect.left, tsuikaRect.top, tsuikaRect.centerX(), tsuikaRect.bottom), paint);
							rect=new Rect(0,0, bmpSankaku.getWidth(), bmpSankaku.getHeight());
							canvas.drawBitmap(bmpSankaku, rect, new Rect(tsuikaRect.centerX(), tsuikaRect.top, tsuikaRect.right, tsuikaRect.bottom), paint);
							// ↑が▷
							if(bl.getIsBought(selectedLevel, tsuikaNum)){
								rect=new Rect(0,0, bmpSankaku2.getWidth(), bmpSankaku2.getHeight());
								canvas.drawBitmap(bmpSankaku2, rect, sankakuRect, paint);
							}
						}else{
							rect=new Rect(0,0,bmpKihon.getWidth(), bmpKihon.getHeight());
							canvas.drawBitmap(bmpKihon, rect, kihonOrTsuikaRect, paint);
							rect=new Rect(0,0, bmpTsuica.getWidth(), bmpTsuica.getHeight());
							canvas.drawBitmap(bmpTsuica, rect, tsuikaRect, paint);
						}
					}
				}

				// ゲーム開始画面。
				if(selectedGameNum!=-1){
					// Example: selectedGameNum = 12 is shown as 13, drawn as bmpSuji[1] and
					// bmpSuji[3] in two overlapping narrow rects. Values under 10 use a single
					// wider rect.
					int drawSelectedGameNum = selectedGameNum + 1; // ０オリジンなので、１足して実際の数字を得る。

					paint.setColor(Color.LTGRAY);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(canvasX*25/100, canvasY*28/100, canvasX*75/100, canvasY*70/100, paint); // 灰色背景。

					// アイテム(?)問題を描画。
					rect=new Rect(0,0,bmpTitleItem[selectedLevel].getWidth(), bmpTitleItem[selectedLevel].getHeight());
					canvas.drawBitmap(bmpTitleItem[selectedLevel], rect, new Rect(canvasX*26/100,canvasY*37/100,canvasX*50/100,canvasY*52/100), paint);

					// 数字の下線を描画。
					paint.setStrokeWidth(30);
					paint.setColor(Color.BLACK);
					canvas.drawLine(canvasX*50/100,canvasY*46/100,canvasX*54/100,canvasY*46/100,paint);

					// 問題数字を描画。
					Rect rectSuji0,rectSuji1;
					rectSuji0 = new Rect(canvasX*57/100,canvasY*31/100,canvasX*62/100,canvasY*53/100);
					if(drawSelectedGameNum>=10)
						rectSuji1 = new Rect(canvasX*60/100,canvasY*31/100,canvasX*65/100,canvasY*53/100);
					else
						rectSuji1 = new Rect(canvasX*57/100,canvasY*31/100,canvasX*65/100,canvasY*53/100);

					// ２桁の場合。
					if(drawSelectedGameNum>=10){
						rect=new Rect(0,0, bmpSuji[drawSelectedGameNum/10].getWidth(), bmpSuji[drawSelectedGameNum/10].getHeight());
						canvas.drawBitmap(bmpSuji[drawSelectedGameNum/10], rect,rectSuji0, paint);
					}
					rect=new Rect(0,0, bmpSuji[drawSelectedGameNum%10].getWidth(), bmpSuji[drawSelectedGameNum%10].getHeight());
					canvas.drawBitmap(bmpSuji[drawSelectedGameNum%10], rect,rectSuji1, paint);
					paint.reset();
					paint.setTextSize(30);
					// The label is measured at size 30 and then resized to canvas width × 9 /
					// measured width, which makes the drawn text about 30% of the canvas width.
					float va = paint.measureText("始める");
					paint.setTextSize(canvas.getWidth() * 30 * 30 / 100 / va );
					canvas.drawText("始める", canvasX*35/100,canvasY*69/100,paint);
				}

				if(dispCredit){
					rect=new Rect(0,0, bmpCredit.getWidth(), bmpCredit.getHeight());
					canvas.drawBitmap(bmpCredit, rect, creditRect, paint);
				}

			}else{ // オプション画面。
				// オプションタイトル。
				for(int i=0; i<4;i++){
					page2IteRect[i] = new Rect(canvasX*35/100,canvasY*23/100+ i*canvasY*20/100,
							canvasX*65/100,canvasY*37/100+ canvasY*i*20/100);
					rect=new Rect(0,0, bmpPage2Title[i].getWidth(), bmpPage2Title[i].getHeight());
					canvas.drawBitmap(bmpPage2Title[i], rect, page2IteRect[i], paint);
				}
				paint.reset();

				// 効果音の数字描画。
				rect=new Rect(0,0, bmpSuji[seVol].getWidth(), bmpSuji[seVol].getHeight());
				canvas.drawBitmap(bmpSuji[seVol], rect, new Rect(canvasX*65/100, canvasY*20/100, canvasX*73/100, canvasY*40/100), paint); // 効果音
				// BGMの数字描画。
				rect=new Rect(0,0, bmpSuji[bgmVol].getWidth(), bmpSuji[bgmVol].getHeight());
				canvas.drawBitmap(bmpSuji[bgmVol], rect, new Rect(canvasX*65/100, canvasY*40/100, canvasX*73/100, canvasY*60/100), paint); // BGM
				// タイトルへ戻るボタン。
				canvas.drawBitmap(bmpSankaku, new Rect(bmpSankaku.getWidth(),0,0,bmpSankaku.getHeight()),
						new Rect(0,canvasY*2/5,canvasX*5/100,canvasY*3/5), paint);
			}

			// The overlay is drawn after either page so it covers it. The success images use the
			// middle third, and the other images use larger rects.
			if(dispErrorCode==errorcodeBillSuccess){
				rect=new Rect(0,0, bmpBillSuccess.getWidth(), bmpBillSuccess.getHeight());
				canvas.drawBitmap(bmpBillSuccess, rect, new Rect(canvasX/4,canvasY/3,canvasX*3/4,canvasY*2/3), paint);
			}else if(dispErrorCode==errorcodeBillFail){
				rect=new Rect(0,0, bmpBillError.getWidth(), bmpBillError.getHeight());
				canvas.drawBitmap(bmpBillError, rect, new Rect(canvasX/4,canvasY/4,canvasX*3/4,canvasY*3/4), paint);
			}else if(dispErrorCode==errorcodeDidntBill){
				rect=new Rect(0,0, bmpMikonyu.getWidth(), bmpMikonyu.getHeight());
				canvas.drawBitmap(bmpMikonyu, rect, new Rect(canvasX/4,canvasY/4,canvasX*3/4,canvasY*3/4), paint);
			}else if(dispErrorCode==errorcodeSuccessSomething){
				rect=new Rect(0,0, bmpSuccessSomething.getWidth(), bmpSuccessSomething.getHeight());
				canvas.drawBitmap(bmpSuccessSomething, rect, new Rect(canvasX/4,canvasY/3,canvasX*3/4,canvasY*2/3), paint);
			}else if(dispErrorCode==errorcodeNoSync){
				rect=new Rect(0,0, bmpNotFound.getWidth(), bmpNotFound.getHeight());
				canvas.drawBitmap(bmpNotFound, rect, new Rect(canvasX/8,canvasY/3,canvasX*7/8,canvasY*2/3), paint);
			}

			// After this call every bitmap field is null until the next onDraw reloads them.
			recycleBmp(); // 読み込んだ画像を破棄。
			// paintの色をここで黒にセット。
			paint.setColor(Color.BLACK);
			// 画面制作の縦横比を調整。
			if(developPer>1.661f){ // 縦が画面に依存する場合。左右の余白を塗りつぶす。
				canvas.drawRect(canvasX,0, canvas.getWidth(), canvas.getHeight(),paint);
			}else{ // 横が画面に依存する場合。↑下の余白を塗りつぶす。
				canvas.drawRect(0,canvasY, canvas.getWidth(), canvas.getHeight(),paint);
			}
	}
	
 			
		/**
		 * Recycles each bitmap that is not null and nulls the field, so a second call, or a slot
		 * that was never decoded, is skipped.
		 */
		private void recycleBmp(){
			if(bmpTitle!=null){
				bmpTitle.recycle();
				bmpTitle = null;
			}
			if(bmpHaikei!=null){
				bmpHaikei.recycle();
				bmpHaikei = null;
			}
			for(int i =0; i<bmpTitleItem.length; i++){
				if(bmpTitleItem[i]!=null){
					bmpTitleItem[i].recycle();
					bmpTitleItem[i] = null;
				}
			}
			for(int i =0; i<bmpSuji.length; i++){
				if(bmpSuji[i]!=null){
					bmpSuji[i].recycle();
					bmpSuji[i] = null;
				}
			}
			if(bmpLock!=null){
				bmpLock.recycle();
				bmpLock = null;
			}
			if(bmpCheck!=null){
				bmpCheck.recycle();
				bmpCheck = null;
			}
			if(bmpSankaku!=null){
				bmpSankaku.recycle();
				bmpSankaku = null;
			}
			if(bmpSankaku2!=null){
				bmpSankaku2.recycle();
				bmpSankaku2 = null;
			}

	        if(bmpCredit!=null){
	        	bmpCredit.recycle();
	        	bmpCredit = null;
	        }

			for(int i =0; i<bmpPage2Title.length; i++){
				if(bmpPage2Title[i]!=null){
					bmpPage2Title[i].recycle();
					bmpPage2Title[i] = null;
				}
			}


			if(bmpTsuica!=null){
				bmpTsuica.recycle();
				bmpTsuica=null;
	}

			if(bmpBillSuccess!=null){
				bmpBillSuccess.recycle();
				bmpBillSuccess=null;
			}
			if(bmpBillError!=null){
				bmpBillError.recycle();
				bmpBillError=null;
			}
			if(bmpNobilledMondai!=null){
				bmpNobilledMondai.recycle();
				bmpNobilledMondai=null;
			}
			if(bmpSuccessSomething!=null){
				bmpSuccessSomething.recycle();
				bmpSuccessSomething=null;
			}
			if(bmpFailSomething!=null){
				bmpFailSomething.recycle();
				bmpFailSomething=null;
			}

			if(bmpKihon!=null){
				bmpKihon.recycle();
				bmpKihon=null;
			}
			if(bmpNotFound!=null){
				bmpNotFound.recycle();
				bmpNotFound=null;
			}
			if(bmpMikonyu!=null){
				bmpMikonyu.recycle();
				bmpMikonyu=null;
			}
		}

		static final int errorcodeNomondaiLeft = -3; // ノコリモンダイガナイ

	   @Override
	    public boolean onTouchEvent(MotionEvent event){
	        int touchX = (int) event.getX();
	        int touchY = (int) event.getY();

	        if(event.getAction() == MotionEvent.ACTION_DOWN){
	        	// In the not-purchased overlay, the upper middle band starts a purchase and the
	        	// lower band opens the options page. Any other touch clears the code and falls
	        	// through, so the same touch is then handled by the page below. Every other code
	        	// is just closed.
	        	if(dispErrorCode!=0){ // エラーコード表示中。
	        		if(dispErrorCode==errorcodeDidntBill){
	        			if(event.getY()<canvasY/2 && event.getY()>canvasY/4
								&&event.getX()>canvasX/4 && event.getX()<canvasX*3/4){
							bl.getAbleToBuy(); // 購入
						}else if(event.getY()>canvasY/2
								&&event.getX()>canvasX/4 && event.getY()<canvasY*3/4
								&& event.getX()<canvasX*3/4){ // コレデハタサナイ
							page=2;
							dispErrorCode=0;
							invalidate();
							return true;
						}

	        		}else{ // その他のエラー表示は閉じるだけ。
	        			dispErrorCode=0;
	        			invalidate();
	        			return true;
	        		}
	        		dispErrorCode=0;
	        	}
	        	if(page==1){ // １ページ目(トップ画面)を処理。
	        		if(dispCredit){
	        			// The bottom tenth of the credit opens a browser. Touching elsewhere
	        			// inside the credit falls through to the menu checks, and touching outside
	        			// closes it.
	        			if(creditRect.contains(touchX,touchY)){ // クレジット内タッチ。
	        				if(event.getY()> creditRect.bottom-creditRect.height()/10){ // アドレスエリアタッチ。
		        				// ブラウザのインテント生成
								Uri uri = Uri.parse("http://author-site.example/index.html?13");
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
								return true;
	        				}
	        			}else{ // クレジット外タッチ。
	        				dispCredit = false;
	        				invalidate();
	        				return true;
	        			}
	            	}

	            	// Locked items ignore touches. If nothing is hit the view is redrawn and false
	            	// is returned.
	            	if(selectedLevel==-1){ // メインメニュー選択中。
	            		for(int i =0; i<itemRect.length; i++){
	    					if(i<8){ // レベル選択。
	    						boolean booYet;
	    						if(i==0){ // 標準モードの場合、無条件で解放。
	    							booYet=true;
	    						}else if(i==1){
	    							booYet=sd.gd.checkClearedLevel(i-1);
	    						}else{
	    							booYet=sd.gd.checkClearedGames(1,0);
	    						}
	    						if(booYet){
	    							if(itemRect[i].contains(touchX,touchY)){
	    								selectedLevel = i;
										selectedGameNum = -1;
	    								invalidate();
	    								return true;
	    							}
	    						}
	    					}else if(itemRect[i].contains(touchX,touchY)){
	    						if(i==8){// 設定モード選択。
	    							page=2;
	    						}else if(i==9){// クレジットを表示する。
	    							dispCredit = true;
	    						}
	    						invalidate();
	    						return true;
	    					}
	            		}
	            		invalidate();
	            		return false; // タッチ判定オーバー。
	        		}else{ // レベルメニュー選択後...stage選択中。
	        			if(selectedGameNum==-1){
	        				boolean kaiho = false; // メニューを閉じずに残すか否か。
	        				// Walks the same indices onDraw printed, startNum to startNum +
	        				// sujiRect.size() - 1. The rule must match onDraw's so that
	        				// sujiRect.get(i - startNum) refers to the cell drawn for i. An add-on
	        				// set that is not bought, or an index of 50 or more, cannot be
	        				// selected.
	        				for(int i =startNum; i<sujiRect.size()+startNum; i++){
	    						boolean check;
	    						if(selectedLevel==0)
	    							if(i!=0) check = sd.gd.checkClearedGames(selectedLevel,i-1);
	    							else
	    								check = true;
	    						else if(i!=0)
	    							check = sd.gd.checkClearedGames(1,0);
	    						else
	    							check=true;

	    						if(tsuikaNum!=0&&!bl.getIsBought(selectedLevel, tsuikaNum)){
	    							check = false;
	    						}
	    						if(i>=50) check=false;
	    						if(check) // アンロック済みの場合。
		    						if(sujiRect.get(i-startNum).contains(touchX,touchY)){
		    							selectedGameNum = i; // ステージ数字セット。
			    						invalidate();
			    						return true;
		    						}
	    					}

	        				// チャレンジモード(４以上)、表示切り替えボタンタッチ。
	        				if(selectedLevel>=4 && (tsuikaRect.contains(touchX, touchY) || kihonOrTsuikaRect.contains(touchX, touchY))){
	        					tsuikaNum++; // ボタン一回押すごとに次のセットへ。
	        					if(tsuikaNum>bl.maxNum[selectedLevel-4])tsuikaNum=0; // 最大数を超える場合、最初に戻る。
	        					if(tsuikaNum!=0){
	        						if(!bl.getIsBought(selectedLevel, tsuikaNum))
	        							dispErrorCode=errorcodeDidntBill;
		        					invalidate();
	        					}
	        					startNum = 0;
	        					kaiho = true;

	        				}else if(sankakuRect.contains(touchX,touchY)){
	        					if(tsuikaNum!=0){ // 追加コンテンツ選択時のみ発動。
	        						startNum+=20; // 開始位置を＋２０。
	    	        				if(startNum>40) startNum=0;
	        					}
	        					kaiho = true;
	        				}else if(tsuikaNum!=0&&tsuikaRect.contains(touchX, touchY)){ // 追加コンテンツタブ選択。
	        					tsuikaNum=1;
	        					if(!bl.getIsBought(selectedLevel, tsuikaNum))
	        						dispErrorCode=errorcodeDidntBill;
	        					invalidate();
	        					kaiho = true;
	        				}

	        				// A touch that hits no cell or button closes the stage panel and
	        				// resets paging and the set.
	        				if(kaiho==false){
		        				selectedLevel = -1; // ボタン以外が押下された場合、キャンセル。
		        				startNum = 0;
		        				tsuikaNum = 0;
		        			}
	        				invalidate();
	        				return true;
	        			}else{ // ステージのゲーム開始画面...stageが選択されている状態で選択中。
	        				// 開始ボタンが押された場合。
	        				if(event.getX()>canvasX*25/100 && event.getX()<canvasX*75/100
	    							&&event.getY()>canvasY*30/100 && event.getY()<canvasY*70/100){
	    						int level = selectedGameNum;
	    						int maxLevel = 5; // レベル選択数。初期値は標準・クイックの５面まで。
	    						if(selectedLevel>=4) // 選択したのがチャレンジモードの場合。
	    							if(tsuikaNum==0)
	    								maxLevel = 20; // 初期コンテンツの２０面まで。
	    							else
	    								maxLevel = 20+(50*tsuikaNum); // 初期コンテンツ＋追加分
	    						int minLevel = 0; // レベル開始数。
	    						if(tsuikaNum!=0)
	    							minLevel = level + ((tsuikaNum-1)*50 + 20);
	    						else
	    							minLevel = level;

	    						selectedGameNum=-1;
	    						startMainActivity(selectedLevel,minLevel, maxLevel);
	    						return true;
	    					}else{
	    						selectedGameNum=-1; // 灰色エリアが押されない場合はキャンセル。
	    						invalidate();
	    						return true;
	    					}
	        			}
	        		}
	        	}else if(page==2){ // ２ページを処理。
	        		// A touch in the top-left tenth saves the settings through sd.id.
	        		if(event.getX()<canvasX/10 && event.getY()<canvasY/10){// 同期ボタンが押された場合。
	        			sd.id.saveIni();
						invalidate();
						return true;
					}

					// 効果音・BGMの音量変更ボタン処理。
					for(int i = 0; i<2; i++){
						if(event.getX() > canvasX*35/100 && event.getX()< canvasX*73/100
							&& event.getY()>canvasY*20/100+ canvasY*i*20/100 && event.getY()< canvasY*40/100+ canvasY*i*20/100){
							if(i==0){ // SE音量
								if(++seVol>9) seVol=0;
								invalidate();
                                sd.id.saveSeVol(seVol);
								return true;
							}else if(i==1){ // BGM音量。
								if(++bgmVol>9)bgmVol=0;
								invalidate();
                                sd.id.saveBgm(bgmVol);
								return true;
							}
						}
					}

					// ページ２アイテムクリック判定。
					for(int i=0; i<4; i++){
						if(page2IteRect[i].contains(touchX,touchY)){
							if(i==2){ // 追加ボタン。
								bl.getAbleToBuy();
								return true;
							}else if(i==3){ // 同期ボタン。
								bl.requestSkuList(billing.SYNC);
								invalidate();
							}

						}
					}

	        		// タイトル画面へ戻るが押された場合。
	        		if(event.getX()<canvasX*5/100 && event.getY()>canvasY*2/5
							&&event.getY()<canvasY*3/5){
	        			page = 1;
	        			selectedLevel = -1;
						dispErrorCode=0;// エラーコード解除。
						startNum = 0;
	        			tsuikaNum = 0;
	        			invalidate();
	        			return true;
					}
	        	}
	        }
	    	// Actions other than ACTION_DOWN, and DOWN touches that reach this point, are not
	    	// consumed.
	    	return false;
	    } 
	}	
}
