import javax.swing.ImageIcon;
import javax.swing.JPanel;

//////////////////////////////////////////////////////////////////////////////////////////////////
//パネルの背景を埋めます。
//////////////////////////////////////////////////////////////////////////////////////////////////
public class KPanel extends JPanel {
 private ImageIcon image;
 /**
  * With an icon the panel is left transparent so the tiles show through. Without one it is filled
  * plain white.
  */
 public KPanel(ImageIcon icon){
     this.image = icon;
     if(image!=null)
         setOpaque(false);	    
     else{
         setOpaque(true);
         setBackground(java.awt.Color.WHITE);
     }
 }

 ////////////////////////////////////////////////////////////////////////////////////////////////////////
 //表示します
 ////////////////////////////////////////////////////////////////////////////////////////////////////////
 public void paintComponent(java.awt.Graphics g) {
     if(image!=null){
         java.awt.Dimension d = getSize();
         int w = image.getIconWidth();
         int h = image.getIconHeight();
         // Tiles start at 0,0 and repeat until the panel is covered. The last row and column may
         // be cut off at the edge. A wallpaper that failed to load (size -1 or 0) draws no tiles.
         for (int i=0; w > 0 && i * w < d.width; i++)
             for (int j=0; h > 0 && j * h < d.height; j++)
                 g.drawImage(image.getImage(), i * w, j * h,w,h, null);
     }
     // With an icon the panel is not opaque, so this does not paint over the tiles. Without one
     // it fills the panel white.
     super.paintComponent(g);
 }
}
