/*
 * Opens a 1x1 frame and a window sized to the screen plus 20 pixels, keeping its Graphics, plus a
 * 320x320 offscreen image filled red. Key presses set the shared app's keyHeld and releases clear
 * it. A release while currentScene is 4 sets closing, so the next press shuts down.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;

// Full-screen host window; Escape, or any key once scene 4 has been reached,
// stops the music and closes it.
public class MainFrame extends Frame implements Runnable {

   public Graphics frameGraphics;
   public Dimension canvasSize = new Dimension(320, 320);
   public Image offscreenImage;
   public Graphics offscreenGraphics;
   public Toolkit toolkit = Toolkit.getDefaultToolkit();
   public Window fullscreenWindow;
   public Dimension screenSize;
   public boolean focusGranted = false;
   public elektro app;
   public boolean closing = false;

   public final void run() {}

   public final void start(elektro app) {
      this.app = app;
      this.setSize(1, 1);
      this.setVisible(true);
      this.fullscreenWindow = new Window(this);
      this.screenSize = this.toolkit.getScreenSize();
      // The extra 20 pixels make the window taller than the reported screen.
      this.screenSize = new Dimension(this.screenSize.width, this.screenSize.height + 20);
      this.fullscreenWindow.setSize(this.screenSize);
      this.fullscreenWindow.setBackground(new Color(255, 255, 255));
      this.fullscreenWindow.setVisible(true);
      this.fullscreenWindow.toFront();
      this.frameGraphics = this.fullscreenWindow.getGraphics();
      int width = this.canvasSize.width;
      int height = this.canvasSize.height;
      // Component.createImage returns null for a component that is not displayable, which is why
      // setVisible(true) comes first.
      this.offscreenImage = this.createImage(width, height);
      this.offscreenGraphics = this.offscreenImage.getGraphics();
      this.offscreenGraphics.setColor(new Color(255, 0, 0));
      this.offscreenGraphics.fillRect(0, 0, width, height);
   }

   public final void shutdown() {
      this.setVisible(false);
      // If start never ran, only the frame is hidden and the music is left alone.
      if(this.fullscreenWindow != null) {
         this.app.music.stop();
         this.dispose();
         this.fullscreenWindow.setVisible(false);
      }
   }

   public final boolean handleEvent(Event event) {
      // A press shows the overlay and a release hides it.
      if(event.id == Event.KEY_PRESS) {
         // closing is set only on a key release, so the shutdown happens on the press after that
         // release.
         if(this.closing || event.key == Event.ESCAPE) {
            this.shutdown();
         }

         this.app.keyHeld = true;
         // Returning false leaves key events unconsumed under the AWT 1.0 event model.
         return false;
      } else if(event.id == Event.KEY_RELEASE) {
         if(this.app.currentScene == 4) {
            this.closing = true;
         }

         this.app.keyHeld = false;
         return false;
      } else if(event.id == Event.LOST_FOCUS) {
         // Focus is requested back only while focusGranted is false.
         if(!this.focusGranted) {
            this.requestFocus();
         }

         return false;
      } else {
         // Events other than key and focus events are reported as handled.
         return true;
      }
   }
}
