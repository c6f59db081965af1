/*
 * Stores the game's persistent data as text lines in app-private files: the bought SKU list in
 * purchase.ini, sound settings as key:value lines in ini.ini, and progress and win/loss statistics
 * in savedata.ini. Creating a saveData builds gamedata and iniData at once, and each of their
 * constructors reads its file, so a new instance starts from what is on disk. A reader that hits
 * an exception, such as a missing file, writes a fresh file with default or empty contents. Write
 * errors are swallowed, so callers get no signal when saving fails.
 */
package fenlenor.jp.gobyebye;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class saveData {
	Context context;
	gamedata gd;
	public saveData(Context _context){
		context = _context;
		gd = new gamedata();
		id = new iniData();
	}
	protected class saveLoadPurchaseData{
		String toOut = "";
		/**
		 * Each SKU is written on its own line ending in CRLF; MODE_PRIVATE replaces any previous
		 * file contents.
		 */
		void savePurchaseData(ArrayList<String> purchases){
			for(String s : purchases){
				toOut += (s+"\r\n");
			}
			FileOutputStream out;
			try {
				out = context.openFileOutput("purchase.ini", Context.MODE_PRIVATE);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
				bw.write(toOut);
				bw.flush();
				bw.close();
			} catch (Exception e) {
			}
		}
		/**
		 * Lines read before a failure are kept; on any exception the partial list is written back,
		 * which also creates the file when it did not exist.
		 */
		ArrayList<String> loadPurchaseData(){
			ArrayList<String> purchaseList = new ArrayList<>();
			FileInputStream in;
			try {
				in = context.openFileInput("purchase.ini");
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String str = br.readLine();
				while (str != null) {
					purchaseList.add(str);
					str = br.readLine();
				}
				br.close();

			} catch (Exception e) {
				savePurchaseData(purchaseList);
			}
			return purchaseList;
		}
	}
	iniData id;


	public class iniData{
		HashMap<String,String> savedIniData = new HashMap<>();
		iniData(){
			loadIni();
		}
		/**
		 * A missing key is stored as 5 and saved; a value that does not parse as an integer is
		 * reset to 5, saved, and 5 is returned.
		 */
		int readBgmVol(){
			if(savedIniData.containsKey("bgm") == false){
				savedIniData.put("bgm",Integer.toString(5));
				saveIni();
			}
			try {
				return Integer.valueOf(savedIniData.get("bgm"));
			}
			catch(Exception err){
				savedIniData.put("bgm",Integer.toString(5));
				saveIni();
			}
			return 5;
		}
		int readSeVol(){
			if(savedIniData.containsKey("se") == false){
				savedIniData.put("se",Integer.toString(5));
				saveIni();
			}
			try {
				return Integer.valueOf(savedIniData.get("se"));
			}
			catch(Exception err){
				savedIniData.put("se",Integer.toString(5));
				saveIni();
			}
			return 5;
		}
		void saveSeVol(int _se){
			savedIniData.put("se",Integer.toString(_se));
			saveIni();
		}
		void saveBgm(int _bgm){
			savedIniData.put("bgm",Integer.toString(_bgm));
			saveIni();
		}
		void loadIni(){
			savedIniData.clear();
			FileInputStream in;
			try {
				in = context.openFileInput("ini.ini");
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String str = br.readLine();
				int nowOn = 0;
				// 旧形式（キーなし）の行では直前に決まったキーを使い続ける
				String title = null;
				while (str != null) {
					nowOn++;
					String[] temp = str.split(":");
					if(temp.length == 1){
						if(nowOn == 1){
							title = "bgm";
						}
						else if(nowOn == 2){
							title = "se";
						}
						if(title == null){
							initIni();
						}
						else{
							savedIniData.put(title,str);
							if(nowOn == 2){
								savedIniData.put("uraBgm",Boolean.toString(true));
								saveIni();
							}
						}
					}
					else{
						// A line with more than one colon keeps only the text between the first
						// and second colon.
						savedIniData.put(temp[0],temp[1]);
					}
					str = br.readLine();
				}
				br.close();
			} catch (Exception err) {
				initIni();
			}
			// Any setting still absent after reading is filled with its default and saved, so all
			// three keys exist after every load.
			if(savedIniData.containsKey("se") == false){
				savedIniData.put("se",Integer.toString(5));
				saveIni();
			}
			if(savedIniData.containsKey("bgm") == false){
				savedIniData.put("bgm",Integer.toString(5));
				saveIni();
			}
			if(savedIniData.containsKey("uraBgm") == false){
				savedIniData.put("uraBgm",Boolean.toString(true));
				saveIni();
			}
		}
		void saveIni(){
			// More than three keys resets everything to the initIni defaults first; initIni calls
			// back here with exactly three keys, and this call then writes again. Lines come out
			// in HashMap iteration order, which the key:value reader does not depend on.
			if(savedIniData.size() > 3){
				initIni();
			}
			String out = "";
			for(String title : savedIniData.keySet()){
				out += title;
				out += ":";
				out += savedIniData.get(title);
				out += "\r\n";
			}
			FileOutputStream outs;
			try {
				outs = context.openFileOutput("ini.ini", Context.MODE_PRIVATE);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outs));
				bw.write(out);
				bw.flush();
				bw.close();
			} catch (Exception e) {
			}
		}
		void initIni(){
			savedIniData.clear();
			// These defaults differ from the value 5 used when a single key is missing.
			savedIniData.put("se","9");
			savedIniData.put("bgm","9");
			savedIniData.put("uraBgm",Boolean.toString(true));
			saveIni();
		}
	}
	public class gamedata{
		/**
		 * Holds cleared stages as "world:level" lines, plus "win:N", "loose:N" and "time:N" lines
		 * that addWLT keeps at the first three positions.
		 */
		ArrayList<String> games = new ArrayList<>();
		int win = 0;
		int loose = 0;
		long spentTime = 0;
		boolean seiha = false;
		gamedata(){
			Load();
		}
		void Save(){
			String games_temp = "";
			if(games != null){
				for(int i=0;i<games.size();i++){
					games_temp+=(games.get(i)+"\r\n");
				}
			}
			FileOutputStream out;
			try {
				out = context.openFileOutput("savedata.ini", Context.MODE_PRIVATE);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
				bw.write(games_temp);
				bw.flush();
				bw.close();
			} catch (Exception e) {
			}
		}
		void Load(){
			games.clear();
			FileInputStream in;
			try {
				in = context.openFileInput("savedata.ini");
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String str = br.readLine();
				while (str != null) {
					games.add(str);
					str = br.readLine();
				}
				br.close();
			} catch (Exception e) {
				Save();
			}
		}
		/**
		 * Reloads first so the change applies to the file's current contents. seiha becomes true
		 * only when this call turns the world from not fully cleared to fully cleared: with three
		 * stages and 4:0, 4:1 stored, adding 4:2 sets it. Adding an existing pair changes nothing
		 * but still saves.
		 */
		void AddData(int world,int level){
			Load();
			boolean tempLevel = checkClearedLevel(world);
			if(checkClearedGames(world,level) == false) {
				games.add(Integer.toString(world) + ":" + Integer.toString(level));
			}
			tempLevel = !tempLevel;
			tempLevel &= checkClearedLevel(world);
			if(tempLevel){
				seiha = true;
			}
			Save();
		}
		boolean checkClearedGames(int world,int level){
			String m = Integer.toString(world)+":"+Integer.toString(level);
			if(games== null){return false;}
			return games.contains(m);
		}
		boolean checkClearedLevel(int world){
			ArrayList<String> gameList = new ArrayList<>();
			if(games == null){return false;}
			// world indexes Title.numOfStage, so a world outside that array throws. With three or
			// fewer stored lines the answer is false without checking.
			int levelNum = Title.numOfStage[world];
			if(games.size() > 3) {
				for (int i = 0; i < levelNum; i++) {
					try {
						gameList.add(Integer.toString(world) + ":" + Integer.toString(i));
					} catch (Exception err) {
					}
				}
			}
			else{
				return false;
			}
			return games.containsAll(gameList);
		}

		void addWLT(boolean iswin,long timee){
			boolean[] isNew = {true,true,true};//勝ち数,負け数,タイム
			// Previous counts are read only when at least three lines exist, each from its own
			// position 0, 1 or 2 and only when it has the expected prefix; otherwise that count
			// restarts at 0.
			if(games.size() >= 3){
				if(games.get(0).startsWith("win")){
					String[] win_before = games.get(0).split(":");
					try {
						win = Integer.valueOf(win_before[1]);
					}
					catch(Exception e){
						win = 0;
					}
				}
				else{
					win = 0;
				}
				if(games.get(1).startsWith("loose")){
					String[] loose_before = games.get(1).split(":");
					try {
						loose = Integer.valueOf(loose_before[1]);
					}
					catch(Exception e){
						loose = 0;
					}
				}
				else{
					loose = 0;
				}
				if(games.get(2).startsWith("time")){
					String[] time_before = games.get(2).split(":");
					try {
						spentTime = Long.valueOf(time_before[1]);
					}
					catch(Exception e){
						spentTime = 0;
					}
				}
				else{
					spentTime = 0;
				}
			}
			else{
				win = 0;
				loose = 0;
				spentTime = 0;
			}
			// A win adds its time to the total; a loss adds no time.
			if(iswin) {
				win++;
				spentTime = spentTime+timee;
			}
			else{
				loose++;
			}
			if(this.games.size() >= 3) {
				for (int i = 0; i < 3; i++) {
					String[] s = this.games.get(i).split(":");
					if (s[0].equals("win")) {
						this.games.set(i, "win:" + Integer.toString(win));
						isNew[0] = false;
					}
					if (s[0].equals("loose")) {
						this.games.set(i, "loose:" + Integer.toString(loose));
						isNew[1] = false;
					}
					if (s[0].equals("time")) {
						this.games.set(i, "time:" + Long.toString(spentTime));
						isNew[2] = false;
					}
				}
			}
			// Missing statistic lines are inserted in order at 0, 1 and 2; from an empty list a
			// win with time 120 yields win:1, loose:0, time:120 ahead of any stage lines.
			if(isNew[0]){
				games.add(0,"win:"+Integer.toString(win));
			}
			if(isNew[1]){
				games.add(1,"loose:"+Integer.toString(loose));
			}
			if(isNew[2]){
				games.add(2,"time:"+Long.toString(spentTime));
			}
			this.Save();
		}
		/**
		 * Takes the first win line anywhere in the list; a value that does not parse, or a missing
		 * value, returns 0.
		 */
		int getWin(){
			int temp_win = 0;
			for(int i=0;i<games.size();i++){
				String[] s = games.get(i).split(":");
				if(!s[0].equals("win")){
					continue;
				}
				try {
					temp_win = Integer.valueOf(s[1]);
					break;
				}
				catch(Exception e){
					return 0;
				}
			}
			return temp_win;
		}
		int getLoose(){
			int temp_loose = 0;
			for(int i=0;i<games.size();i++){
				String[] s = games.get(i).split(":");
				if(!s[0].equals("loose")){
					continue;
				}
				try {
					temp_loose = Integer.valueOf(s[1]);
					break;
				}
				catch(Exception e){
					return 0;
				}
			}
			return temp_loose;
		}
		/**
		 * Uses the last win and time lines found and returns the time total divided by wins,
		 * floored: wins 4 and time 1000 give 250. Zero wins returns 0.
		 */
		int getAvarageTime(){
			long tempWin = 0;
			long tempTime = 0;
			for(int i=0;i<games.size();i++){
				String[] s = games.get(i).split(":");
				if(s[0].equals("win")){
					try {
						tempWin = Long.valueOf(s[1]);
					}
					catch(Exception err){
					}
				}
				if(s[0].equals("time")){
					try {
						tempTime = Long.valueOf(s[1]);
					}
					catch(Exception err){
					}
				}
			}
			if(tempWin == 0){return 0;}
			float toFloat = (float)tempTime/tempWin;
			return (int) Math.floor(toFloat);
		}
	}
}
