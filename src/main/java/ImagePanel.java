/*
 * Shows an image fetched over HTTP and refreshes it in a loop. The constructor stores the URL and
 * the wait time, sets a black background and starts a thread. That thread's run calls get_image,
 * sleeps timer milliseconds and repeats until the sleep is interrupted. get_image decodes the
 * response with ImageIO into img and asks for a repaint, and paint then stretches img over the
 * whole panel. The field img is written by the fetch thread and read when the panel paints.
 */
import javax.swing.JApplet;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// 画像表示
//////////////////////////////////////////////////////////////////////////////////////////////////////////
class ImagePanel extends javax.swing.JPanel implements Runnable {
    private static final long serialVersionUID = 1L;
    //
    // 親アプレット
    //
    private JApplet	pForm;

    //
    // スレッド
    //
    private java.lang.Thread	th = null;

    //
    // パラメータつき引数
    //
    private String	path;

    //
    // 画像
    //
    private java.awt.Image	img = null;

    //
    // GETするパラメータ
    //
    private java.net.URL	url = null;
    /**
     * The constructor always overwrites this default with its timer argument; it is the sleep in
     * milliseconds between fetches.
     */
    private int			timer = 200;

  //
  // コンストラクタ
  //
  public ImagePanel(JApplet parent, java.net.URL url, int timer, String path) {
      this.pForm = parent;
      this.timer = timer;
      this.url = url;
      this.path = path;
      // 画像なし時はブラックバック
      this.setBackground(java.awt.Color.BLACK);
      // 画像取得スレッドスタート
      start();
  }
    
  //
  // 通常スレッド(画像取得スレッド) 
  //
  public void start() {
      // 画像取得スレッド未生成の時
      if (th == null) {
          // スレッド生成
          th = new java.lang.Thread(this);
          // スレッドスタート
          th.start();
      }
  }

  //
  // 通常スレッド(画像取得スレッド) 
  //
  public void run() {
      // An IOException inside get_image is caught there, so a failed fetch does not end this loop;
      // only an interrupt during the sleep does.
      while (true) {
          // 画像取得
          get_image();
          try {
              // ウエイトタイマー
              java.lang.Thread.sleep(timer);
          } catch (java.lang.InterruptedException e) {
              // Clearing th lets a later call to start create a fresh thread, because start only
              // builds one while th is null.
              th = null;
              break;
          }
      }
  }

  //
  // 通常スレッド(画像取得スレッド) 
  //
  public void stop() {
      th.stop();
      th = null;
  }

  //
  // 画像取得
  //
  private void get_image() {
      // Each fetch opens its own connection; the locals start as null so the finally block closes
      // only what was actually opened.
      java.net.HttpURLConnection connect = null;
      java.io.InputStream Is = null;
      javax.imageio.stream.ImageInputStream imgIs = null;
      try {
          // 接続
          connect = (java.net.HttpURLConnection)url.openConnection();
          // POSTの送信可能
          connect.setDoOutput(true);
          // タイムアウト(30secに設定)
          connect.setReadTimeout(30000);
          // リクエストメソッドをGETに指定
          connect.setRequestMethod("GET");
          // レスポンスの読み込み
          Is = connect.getInputStream();
          // ストリームを画像に変換
          imgIs = javax.imageio.ImageIO.createImageInputStream(Is);
          // ImageIO.read returns null when no reader fits the data, and paint then draws nothing
          // over the black background. It closes the stream itself unless it returns null.
          img = javax.imageio.ImageIO.read(imgIs);
          if (img == null) imgIs.close();

          //
          // 画面表示更新
          //
          repaint();

      //
	  // 例外処理
	  //
      } catch (java.io.IOException e) {
          // An I/O failure leaves img as it was, so the last decoded frame stays on screen until a
          // later fetch succeeds.
          System.out.println("Getting Image " + e.toString());
      //
      // Finally処理
      //
      } finally {
          // Runs on success and on failure, so the stream and connection of this pass are released
          // before the next one starts.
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

  //
  // 画像の描画
  //
  public void paint(java.awt.Graphics g) {
      // Nothing is drawn until the first successful decode; the frame is stretched to the current
      // size, e.g. a 640x480 image in the 320x240 panel is drawn at half size.
      if (img != null) {
          g.drawImage(img, 0, 0, this.getSize().width,
        		                 this.getSize().height, this);
      }
  }
   
  //
  // 画像の描画
  //
  public void update(java.awt.Graphics g) {
      paint(g);
  }
}
