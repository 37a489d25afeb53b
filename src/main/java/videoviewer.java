/*
 * Shows only the refreshing image, with no controls. init reads IMAGE and INTERVAL, builds the
 * image URL from the host and port the applet was loaded from, and puts an ImagePanel in the
 * centre of a BorderLayout. The panel's constructor starts fetching at once, so this class needs
 * no start or stop of its own.
 */
import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// γ- 画像ビューアー
//////////////////////////////////////////////////////////////////////////////////////////////////////////
public class videoviewer extends javax.swing.JApplet{
	private static final long serialVersionUID = 1L;
	////////////////////////////////////
	// パラメータ
	////////////////////////////////////
	private java.net.URL		url;
	/**
	 * Wait between fetches in milliseconds; init raises values below 100 to 100, e.g. INTERVAL=50
	 * becomes 100, and a non-numeric INTERVAL throws NumberFormatException out of init.
	 */
	private int					timer = 250;
	private String				file = "";
	private JPanel				panel;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	/////////////////////////////////////////////////////////////////////////////////////////////
    public videoviewer() {
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// 初期化
	/////////////////////////////////////////////////////////////////////////////////////////////
	public void init() {
		// 画像表示ファイル名
		file = "/" + get_param("IMAGE", "video.jpg");
		// 画像表示インターバル
		timer = Integer.parseInt(get_param("INTERVAL", "250"));
		// リアルタイム動画の時は一定の描画ウエイトを保つ
		if (timer < 100) timer = 100;

		setLayout(new java.awt.BorderLayout());

		try {
			// 画像表示用
			url = new java.net.URL("HTTP",
                                   this.getCodeBase().getHost(),
                                   this.getCodeBase().getPort(),
                                   file);
			// 画像パネル動作
			panel = new ImagePanel(this, url, timer, file);
			// Added only when the URL was built; if it is malformed, the error is just printed and
			// the applet shows no panel.
			add("Center", panel);
		} catch (java.net.MalformedURLException e) {
			System.out.println(e.toString());
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// パラメータ読込サブルーチン
	/////////////////////////////////////////////////////////////////////////////////////////////
	private String get_param(String p_name, String default_) {
		String rs = getParameter(p_name);
		if (rs == null) {
			rs = default_;
		}
		return rs;
	 }
 
}
