/*
 * Lays out a camera view with angle scrollbars and status labels, and keeps them in step with a
 * server script. init reads the applet parameters, builds both URLs from the host and port the
 * applet was loaded from, and calls Layout, which creates the components including an ImagePanel
 * that fetches images on its own thread. start launches a thread whose run calls request every
 * posttimer milliseconds. request posts the label texts and the user's angles and applies the
 * reply to the labels and scrollbars. Scrollbar changes store the new angles and post at once on a
 * new thread, and because request is synchronized those posts run one at a time.
 */
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

///////////////////////////////////////////////////////////////////
//メインコンソール
//////////////////////////////////////////////////////////////////////////////////////////////////////////
public class videopanel extends javax.swing.JApplet implements Runnable, AdjustmentListener {
	private static final long serialVersionUID = 1L;
	////////////////////////////////////
	//スレッド
	////////////////////////////////////
	private java.lang.Thread 		th = null;
	
	////////////////////////////////////
	//PostをつけるURL
	////////////////////////////////////
	private java.net.URL			geturl;
	/**
	 * Built in init from the code base host and port plus the CGI parameter; request posts to it.
	 */
	private java.net.URL			posturl;
	
	////////////////////////////////////
	//スレッドインターバル
	////////////////////////////////////
	private int						gettimer = 250;
	/**
	 * Wait in milliseconds between posts; init replaces it with CGIINTERVAL and raises anything
	 * below 500 to 500, while the image wait is raised to at least 100.
	 */
	private int						posttimer = 750;
	private String					postfile;
	/**
	 * Both paths get a leading slash in init, e.g. the default IMAGE parameter gives "/video.jpg".
	 */
	private String					getfile;

	/////////////////////////////////////
	//画像表示パネル
	private ImagePanel				panel;
	private KPanel					mainpanel;

	/////////////////////////////////////
	//テキスト
	private JLabel					Ltitle;
	private JLabel					Llogo;
	private JLabel					dai1;
	private JLabel					Lazimuth;
	private JLabel					Lelevation;
	private JLabel					Vazimuth;
	private JLabel					Velevation;
	/**
	 * Angles sent by request; both stay -1 until the first adjustment event, so posts made before
	 * that send -1.
	 */
	private int						Iazimuth=-1;
	private int						Ielevation=-1;
	private JLabel					Ltemp;
	private JLabel					Lhum;
	private JLabel					Ltime;
	private JLabel					Vtemp;
	private JLabel					Vhum;
	private JLabel					Vtime;

	/////////////////////////////////////
	//コントローラー
	private JScrollBar				azimuth;
	/**
	 * The vertical bar holds 90 minus the elevation, so its top end stands for the higher angle;
	 * e.g. a bar value of 30 means 60 degrees.
	 */
	private JScrollBar				elevation;

	/////////////////////////////////////////////////////////////////////////////////////////////
	//画像ファイルで指定
	private String wallpaper	 	= "/image/hairline.PNG";
	private String IconFile		 	= "/image/gsgr2.gif";
	private String dai1Logo		 	= "/image/dai1.gif";

	/////////////////////////////////////////////////////////////////////////////////////////////
	public videopanel() {
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//初期化
	/////////////////////////////////////////////////////////////////////////////////////////////
	public void init() {
		// 画像表示ファイル名
		getfile = "/" + get_param("IMAGE", "video.jpg");
		// 画像表示インターバル
		gettimer = Integer.parseInt(get_param("IMAGEINTERVAL", "250"));
		// リアルタイム動画の時は一定の描画ウエイトを保つ
		if (gettimer < 100) gettimer = 100;
		//
		// CGIパス(WEBサーバ上)
		//
		postfile = "/" + get_param("CGI", "video.cgi");
		// CGIインターバル
		posttimer = Integer.parseInt(get_param("CGIINTERVAL", "750"));
		// リアルタイム動画の時は一定の描画ウエイトを保つ
		if (posttimer < 500) posttimer = 500;

		// A code base port of -1 makes the URL use the protocol's default port; if either URL
		// cannot be built, the error goes to the status line and Layout still runs.
		try {
			// 画像表示用
			geturl = new java.net.URL("HTTP",
					                       this.getCodeBase().getHost(),
					                       this.getCodeBase().getPort(),
					                       getfile);
			// CGI送受信用
			posturl = new java.net.URL("HTTP",
					                         this.getCodeBase().getHost(),
					                         this.getCodeBase().getPort(),
					                         postfile);
		} catch (java.net.MalformedURLException e) {
			showStatus("Getting Image " + e.toString());
		}

		// パネル表示
		Layout();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	//通常スレッド(データ送受信スレッド) 
	/////////////////////////////////////////////////////////////////////////////////////////////
	public void start() {
		// 送受信スレッド未生成の時
		if (th == null) {
			// スレッド生成
			th = new java.lang.Thread(this);
			// スレッドスタート
			th.start();
		}
		// 画像取得スレッドも再開
		panel.start();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//通常スレッド(データ送受信スレッド) 
	/////////////////////////////////////////////////////////////////////////////////////////////
	public void run() {
		// Posts, then waits posttimer milliseconds; an interrupt during the wait ends the loop and
		// clears th so that start can begin a new thread.
		while (true) {
			// POST通信
			request();
			try {
				// ウエイトタイマー
				java.lang.Thread.sleep(posttimer);
			} catch (java.lang.InterruptedException e) {
				System.out.println(e.toString());
				th = null;
				break;
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//アプレット停止
	/////////////////////////////////////////////////////////////////////////////////////////////
	public void stop() {
		// Both threads are halted here, and start restarts each of them, because each start method
		// creates a thread only while its field is null.
		panel.stop();
		th.stop();
		th = null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//アプレットが消されるとき
	/////////////////////////////////////////////////////////////////////////////////////////////
	public void destroy() {
	}

	/////////////////////////////////////////////////////////////////////////
	//スクロールバーで移動した結果（変更したい値）を送信
	/////////////////////////////////////////////////////////////////////////
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// This fires for user drags and also for setValue calls made by request; either way the
		// current positions become the angles to send, e.g. an elevation bar at 30 gives
		// Ielevation 60.
		Iazimuth = azimuth.getValue();
		Ielevation = 90 - elevation.getValue();
		// POST送信 (on its own thread, so that the event thread does not wait for the reply)
		new java.lang.Thread(this::request).start();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//Appletのパラメータ読込サブルーチン
	/////////////////////////////////////////////////////////////////////////////////////////////
	private String get_param(String p_name, String default_) {
		// A missing parameter falls back to the default; an empty string is returned as given.
		String rs = getParameter(p_name);
		if (rs == null) {
			rs = default_;
		}
		return rs;
	}
 
	/////////////////////////////////////////////////////////////////////////////////////////////
	//表示レイアウト成形
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void Layout(){
		java.awt.Image	image = null;
		ImageIcon		icon = null;

		// 描画サイズ
		setSize(480,320);

		// The applet holds only mainpanel, which fills it; inside mainpanel every component is
		// placed by hand with setLocation and setSize within 480x320.
		setLayout(new BorderLayout());
		// 壁紙イメージ
		if (wallpaper.length() > 0) {
			// With an empty wallpaper path, icon stays null and KPanel fills itself white instead
			// of tiling.
			image = getImage(getCodeBase(), wallpaper);
			icon = new ImageIcon(image, "");
		}
		mainpanel = new KPanel(icon);
		add("Center",mainpanel);
		// マニュアルレイアウト
		mainpanel.setLayout(null);

		// ファビコン表示
		image = getImage(getCodeBase(), IconFile);
		// Scaled to 20x20 to fit the 20-pixel-high strip along the top.
		image = image.getScaledInstance(20, 20 , java.awt.Image.SCALE_SMOOTH);
		icon  = new ImageIcon(image,"");
		Llogo = new JLabel("γ-SGR",icon,SwingConstants.LEFT);
		mainpanel.add(Llogo);
		Llogo.setSize(80,20);
		Llogo.setLocation(0,0);
		Llogo.setHorizontalTextPosition(SwingConstants.RIGHT);
        // The logo and title labels are opaque so that request can recolour their backgrounds:
        // orange when the reply says this client is in control, black otherwise.
        Llogo.setOpaque(true);
        Llogo.setBackground(java.awt.Color.BLACK);
		Llogo.setForeground(java.awt.Color.WHITE);

		// タイトルのストラップ
		Ltitle = new JLabel("タイトル", SwingConstants.CENTER);
		mainpanel.add(Ltitle);
		Ltitle.setSize(400,20);
		Ltitle.setLocation(80,0);
        Ltitle.setOpaque(true);
        Ltitle.setBackground(java.awt.Color.BLACK);
		Ltitle.setForeground(java.awt.Color.WHITE);
		
		// ロゴ表示
		image  = getImage(getCodeBase(),dai1Logo);
		image  = image.getScaledInstance(40, 20 , java.awt.Image.SCALE_SMOOTH);
		icon   = new ImageIcon(image, "");
		dai1   = new JLabel("powered by ", icon, SwingConstants.RIGHT);
		dai1.setHorizontalTextPosition(SwingConstants.LEFT);
		mainpanel.add(dai1);
		dai1.setSize(140,20);
		dai1.setLocation(320,300);
		
		// イメージパネル
		panel = new ImagePanel(this, geturl, gettimer, getfile);		
		// The ImagePanel constructor has already started its fetch thread, so images load as soon
		// as Layout runs, before start is called; geturl must be built before this point.
		mainpanel.add(panel);
		panel.setSize(320,240);
		panel.setLocation(140,60);

		// 方位角
		Lazimuth = new JLabel("方位", SwingConstants.CENTER);
		mainpanel.add(Lazimuth);
		Lazimuth.setSize(100,20);
		Lazimuth.setLocation(20,60);
		
		Vazimuth = new JLabel("XXX", SwingConstants.CENTER);
		mainpanel.add(Vazimuth);
		Vazimuth.setSize(100,20);
		Vazimuth.setLocation(20,80);
		
		// 方位角
		azimuth = new JScrollBar(Adjustable.HORIZONTAL, 180, 5, 0, 365);
		// The range is 0 to 365 with a visible amount of 5, so the highest value the bar can reach
		// is 360.
		mainpanel.add(azimuth);
		azimuth.setLocation(20,100);
		azimuth.setSize(100,20);
		azimuth.addAdjustmentListener(this);

		// 仰角
		Lelevation = new JLabel("仰角", SwingConstants.CENTER);
		mainpanel.add(Lelevation);
		Lelevation.setSize(100,20);
		Lelevation.setLocation(20,160);
		
		Velevation = new JLabel("XX", SwingConstants.CENTER);
		mainpanel.add(Velevation);
		Velevation.setSize(100,20);
		Velevation.setLocation(20,180);
		
		// 仰角
		elevation = new JScrollBar(Adjustable.VERTICAL, 45, 5, 0, 95);
		// The range is 0 to 95 with extent 5, so the value runs from 0 to 90, which maps to
		// elevations 90 down to 0; the starting value 45 means 45 degrees.
		mainpanel.add(elevation);
		elevation.setLocation(60,200);
		elevation.setSize(20,100);
		elevation.addAdjustmentListener(this);

		// 気温・湿度・時刻
		Ltemp = new JLabel("気温", SwingConstants.CENTER);
		Lhum  = new JLabel("湿度", SwingConstants.CENTER);
		Ltime = new JLabel("現在時刻", SwingConstants.CENTER);
		mainpanel.add(Ltemp);
		mainpanel.add(Lhum);
		mainpanel.add(Ltime);
		Ltemp.setSize(80,20);
		Lhum.setSize(80,20);
		Ltime.setSize(160,20);
		Ltemp.setLocation(140,20);
		Lhum.setLocation(220,20);
		Ltime.setLocation(300,20);
		
		// request sends these texts back with the unit signs removed, e.g. "XX℃" goes out as
		// temp=XX, and appends the signs again to the values in the reply.
		Vtemp = new JLabel("XX℃", SwingConstants.CENTER);
		Vhum  = new JLabel("XX %", SwingConstants.CENTER);
		Vtime = new JLabel("yy/MM/dd HH:mm:ss", SwingConstants.CENTER);
		mainpanel.add(Vtemp);
		mainpanel.add(Vhum);
		mainpanel.add(Vtime);
		Vtemp.setSize(80,20);
		Vhum.setSize(80,20);
		Vtime.setSize(160,20);
		Vtemp.setLocation(140,40);
		Vhum.setLocation(220,40);
		Vtime.setLocation(300,40);
	}
	
	/**
	 * request posts the current labels and the user's angles, then updates the labels and
	 * scrollbars from the reply. It runs from the timer thread and from a thread for each scrollbar
	 * change, one at a time.
	 */
	private synchronized void request() {
		// The locals start as null so the finally block closes only what was opened.
		java.net.HttpURLConnection connect = null;
		java.io.OutputStream Os = null;
		java.io.InputStream Is = null;
		String cs_chanel;
		try {
			// 接続
			connect = (java.net.HttpURLConnection)posturl.openConnection();
			// POSTの送信可能
			connect.setDoOutput(true);
			// タイムアウト(30secに設定)
			connect.setReadTimeout(30000);
			// ユーザーエージェントを設定
			connect.setRequestProperty("User-Agent", "example live camera");
		    // リクエストヘッダを設定
			connect.setRequestProperty("Accept-Language", "ja");
			// POST送信用ストリーム取得
			Os = connect.getOutputStream();
			// The unit sign becomes a space and trim removes it, e.g. "21℃" is sent as 21 and "55
			// %" as 55.
			String s = Vtemp.getText().replace('℃',' ');
			String h = Vhum.getText().replace('%',' ');
			// 送信データ
			cs_chanel = "title=" + Ltitle.getText()
			          + "&azimuth=" + Iazimuth
			          + "&elevation=" + Ielevation
			          + "&temp=" + s.trim()
			          + "&hum=" + h.trim()
			          + "&time=" + Vtime.getText()
					  + "&ismine=";
			// The body is key=value pairs joined by &, e.g.
			// title=...&azimuth=180&elevation=45&temp=21&hum=55&time=...&ismine=; closing the
			// PrintStream also closes Os.
			java.io.PrintStream Ps = new java.io.PrintStream(Os);
			Ps.print(cs_chanel);
			Ps.close();

			// レスポンスの読み込み
			Is = connect.getInputStream();
			java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(Is));
			// The reply's lines are joined with no separator between them before parsing.
			cs_chanel = "";
			while ((s = reader.readLine()) != null) {
				cs_chanel += s;
			}
			// Splitting on both & and = puts keys at even indexes and values at odd ones, as
			// key2val expects; the limit of 14 caps the array at seven pairs, so anything after
			// the seventh pair stays inside the last value, e.g. "title=A&temp=21" gives title, A,
			// temp, 21.
			String[] ss = cs_chanel.split("[&=]", 14);
			Ltitle.setText(key2val("title",ss));
			Vtemp.setText(key2val("temp",ss)+"℃");
			Vhum.setText(key2val("hum",ss)+" %");
			Vtime.setText(key2val("time",ss));
			String ismine = key2val("ismine",ss);
			// An absent or empty ismine counts as False, so the scrollbars follow the angles from
			// the server.
			if (ismine.equals("")) {
				ismine = "False";
			}
			// 取得した方位角
			int ret = Integer.parseInt(key2val("azimuth",ss));
			// A negative angle leaves the label and bar unchanged; a missing azimuth yields "",
			// whose parse throws NumberFormatException, which is caught below and skips the rest
			// of this update.
			if (ret >= 0) {
			    Vazimuth.setText(Integer.toString(ret));
				if (ismine.equals("False")) {
					// Calling setValue with a different value fires adjustmentValueChanged, which
					// posts once more on a thread of its own, after this call.
					azimuth.setValue(ret);
				}
			}
			// 取得した仰角
			ret = Integer.parseInt(key2val("elevation",ss));
			if (ret >= 0) {
			    Velevation.setText(Integer.toString(ret));
				if (ismine.equals("False")) {
					// The bar stores 90 minus the angle, e.g. a reply of 60 sets the bar to 30.
					elevation.setValue(90 - ret);
				}
			}
			// 制御クライアントの場合はオレンジの色にする
			if (ismine.equals("True")) {
				Llogo.setBackground(java.awt.Color.ORANGE);
				Ltitle.setBackground(java.awt.Color.ORANGE);
			} else {
				Llogo.setBackground(java.awt.Color.BLACK);
				Ltitle.setBackground(java.awt.Color.BLACK);
			}
		//
		// 例外処理
		//
		} catch (java.io.IOException | NumberFormatException e) {
			// Failures are only logged; labels already set earlier in this pass keep their new
			// values.
			System.out.println("Getting Data " + e.toString());
		//
		// Finally処理
		//
		} finally {
			try {
				if (Is != null) {
					Is.close();
				}
				if (connect != null) {
					connect.disconnect();
				}
			} catch (java.io.IOException e) {
				System.out.println("Closeing connection " + e.toString());
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////
	// キーと値が交互に並ぶ配列からキーに対応する値を取得
	private String key2val(String key, String[] table) {
		// Checks only even indexes up to the last complete pair, so a trailing key without a value
		// is ignored; it returns the trimmed value of the first match, or "" when the key is
		// absent.
		String str="";
		int i,len;
		len = table.length/2;
		for (i=0;i<2*len;i+=2) {
			if (key.equals(table[i].trim())) {
				str = table[i+1].trim();
				break;
			}
		}
		return str;
	}
	public void show_Status(String Message) {
		System.out.println(Message);
	}

}
