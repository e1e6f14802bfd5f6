/*
 * Runs a timed graphics demo. init sizes three packed-RGB pixel buffers from the Width and Height
 * applet parameters. start launches a thread whose run loads four 3D scenes and their sprite
 * strips, then loops forever, drawing one scene per pass into frameBuffer. Each scene method
 * layers background sprite strips, a Renderer pass and foreground sprites into the buffer it is
 * given, and run then warps or half-turns the result with the band-shift and reverse helpers. Time
 * measured from the start of the music advances thresholdCursor, which picks currentScene, while
 * a1 (milliseconds divided by 20) is the animation angle every scene uses. flushFrame sends
 * frameBuffer to all registered ImageConsumers and then draws frameImage, which was created from
 * this applet as its own ImageProducer, into the display frame.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Demo applet that renders a sequence of effects and feeds the frames to its consumers as an ImageProducer.
 */
public class elektro extends Applet implements Runnable, ImageProducer
{
    public int             sampleCount;
    /**
     * Set at the end of run's loading phase; until then paint draws the loading screen, afterwards
     * it draws nothing.
     */
    public boolean         loaded=false;
    /**
     * Created in run from this applet as its ImageProducer; flushFrame draws it centred on the
     * screen after sending the consumers the new frame.
     */
    public Image           frameImage;
    /**
     * Reads each int as 0xRRGGBB; the masks leave the top byte out, so anything stored there does
     * not change the colour shown.
     */
    public DirectColorModel    colorModel;
    public ThreeDsLoader    modelLoader;
    /**
     * Registered ImageConsumers; addConsumer keeps each one at most once and flushFrame sends
     * every frame to all of them.
     */
    public Vector          consumers;
    public MediaTracker    tracker;
    public AudioClip       music;
    public MainFrame       display;
    public int             canvasWidth;
    public int             canvasHeight;
    /**
     * pixelCount is canvasWidth*canvasHeight. The band-shift, reverse and darken helpers assume a
     * 500-pixel row and 128000 pixels, so the Width and Height parameters need to be 500 and 256
     * for their indexes to line up with these buffers.
     */
    public int             pixelCount,width,height;
    public Renderer        chamferScene;
    public Renderer        sphereScene;
    public Renderer        wireScene;
    public Renderer        waterScene;
    /**
     * Layer selectors for scene2: -1 means that axis is idle, and 0 to 2 picks which layer of the
     * 3x3x3 box grid turns about it. spinIndexY gets no value in the constructor, so it starts at
     * the int default 0 and the first turn is the y==0 layer.
     */
    public int             spinIndexX,spinIndexY,spinIndexZ;
    /**
     * Animation angle at which the current quarter turn in scene2 began; each turn's angle is
     * measured from it.
     */
    public double          lastAngle;
    /**
     * cameraPos and cameraMatrix are reused by scene3 every frame; both are reset before use, so
     * nothing carries over between frames.
     */
    public Vector3         cameraPos;
    public TransformApplet   cameraMatrix;
    public ImageBlitter        sphereSprite1;
    public ImageBlitter        sphereSprite2;
    public ImageBlitter        sphereSprite3;
    public ImageBlitter        sphereShade1;
    public ImageBlitter        sphereShade2;
    public ImageBlitter        cubeSprite1;
    public ImageBlitter        cubeSprite2;
    public ImageBlitter        cubeSprite3;
    public ImageBlitter        cubeSprite4;
    public ImageBlitter        wireSprite1;
    public ImageBlitter        wireSprite2;
    public ImageBlitter        wireSprite3;
    public ImageBlitter        wireShade;
    public ImageBlitter        blobSprite1;
    public ImageBlitter        blobSprite2;
    public ImageBlitter        blobSprite3;
    public ImageBlitter        blobSprite4;
    /**
     * Truncated millisecond time of scene3's last fade reset, -1 until scene3 first runs.
     * Truncating currentTimeMillis to int does not matter here because only differences are used,
     * and these stay right while intervals are under about 24 days.
     */
    public int             lastTimeMs;
    public boolean         resetFlag;
    /**
     * Start of the 2000 ms wait before scene3 begins blending; run sets it back to -1 on every
     * scene1 frame, so each return to scene3 waits again.
     */
    public int             lastFadeTime;
    /**
     * Row-major pixel buffers with one 0xRRGGBB int per pixel. frameBuffer is what flushFrame
     * sends, scratchBuffer holds frames that are later reversed or warped into frameBuffer, and
     * fadeBuffer holds scene3's flat-drawn snapshot.
     */
    public int[]           frameBuffer,scratchBuffer,fadeBuffer;
    public Thread          thread;
    /**
     * Exclusive upper bound for the random per-row or per-column shift in the band helpers; run
     * recomputes it each pass to a value between 18 and 60.
     */
    public int             waveOffset;
    /**
     * Truncated millisecond stamps: startTime drives the animation angle, frameStart is moved to
     * the moment the music starts, and timePassed is measured from frameStart.
     */
    public int startTime,frameStart,timePassed;
    public ThresholdCursor     thresholdCursor;
    /**
     * 0 to 4, set in run from thresholdCursor.current (marks 10, 20, 30 and 99 give 1, 2, 3 and
     * 4); it stays 0 until the first of these marks.
     */
    public int             currentScene;
    /**
     * True between a key press and its release; run draws spriteHappy over the frame while it is
     * set, except in scene 4.
     */
    public boolean         keyHeld;
    public boolean         closing;

    /**
     * Creates and starts the render thread only when none is referenced, so a call while one
     * exists does nothing.
     */
    public final void start()
    {
        if (thread==null)
        {
            thread=new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * Stops the music, halts the render thread if it is still alive, clears the reference so a
     * later start can create a new one, then calls destroy.
     */
    public final void stop()
    {
        music.stop();
        if (thread!=null)
            if (thread.isAlive())
                thread.stop();
        thread=null;
        destroy();
    }

    public final String getAppletInfo()
    {
        return "(c) Example Group. member one (+00 000-0000), member two (+00 000-0000), member three (+00 000-0000)";
    }

    /**
     * Reads the Width and Height parameters (a missing or non-numeric value makes Integer.valueOf
     * throw NumberFormatException) and allocates the three pixel buffers at that size; the applet
     * lifecycle runs init before start, so the buffers exist before the render thread uses them.
     */
    public final void init()
    {
        tracker=new MediaTracker(this);
        System.out.println(this.getAppletInfo());
        width=Integer.valueOf(this.getParameter("Width")).intValue();
        height=Integer.valueOf(this.getParameter("Height")).intValue();
        canvasWidth=width;
        canvasHeight=height;
        pixelCount=canvasWidth*canvasHeight;
        colorModel=new DirectColorModel(32,0xFF0000,0x00FF00,0x0000FF);
        consumers=new Vector();
        frameBuffer=new int[pixelCount];
        scratchBuffer=new int[pixelCount];
        fadeBuffer=new int[pixelCount];
        // Asks for keyboard focus so handleEvent receives the key presses that drive the overlay
        // and the exit.
        this.requestFocus();
    }

    /**
     * Returns sin(x'+a')+sin(y'+a')+sin(z'+a') with each coordinate scaled by 5/390 and the angle
     * by 1/3, so the result lies in [-3, 3]. For example, a point at the origin with a=0 gives 0,
     * and x=117 (scaled to 1.5) with y=z=0 and a=0 gives sin 1.5, about 0.997.
     */
    private final double fabulate(double x,double y,double z,double a)
    {
        // Adding the value five times multiplies it by 5 before the division by 390.
        z=(z+z+z+z+z)/390.0;
        y=(y+y+y+y+y)/390.0;
        x=(x+x+x+x+x)/390.0;
        a=a/3.0;
        double r=0;
        r=Math.sin(x+a)+
                Math.sin(y+a)+
                Math.sin(z+a);
        return r;
    }

    /**
     * Rebuilds every vertex from its untouched source copy, so the wobble never builds up from
     * frame to frame. Each vertex is scaled by 2+w, where w from fabulate lies in [-3, 3], giving
     * a factor between -1 and 5, and the whole mesh is then halved. Because a is multiplied by 1.5
     * here and divided by 3 in fabulate, the phase moves at half the rate of the a passed in.
     */
    private final void deform(Mesh m,double a)
    {
        a*=1.5;
        for (int i=0;i<m.pointCount;i++)
        {
            double w=fabulate(m.sourceVertices[i].x,m.sourceVertices[i].y,m.sourceVertices[i].z,a);
            m.vertices[i].x=m.sourceVertices[i].x*(2+w);
            m.vertices[i].y=m.sourceVertices[i].y*(2+w);
            m.vertices[i].z=m.sourceVertices[i].z*(2+w);
        }
        m.needsRebuild=true;
        m.scale(0.500,0.500,0.500);
    }

    /**
     * Loads the water model and the four blob sprites for scene1 and prepares the model's first
     * object. Each sprite gets the canvas size as its surface and white as its transparent colour,
     * except blobSprite4, which uses black.
     */
    private final void loadScene1()
    {
        waterScene=new Renderer();
        modelLoader.load(waterScene,this.getDocumentBase(),"3ds/water6.3ds");
        blobSprite1=loadSprite("data/blob1.gif");
        blobSprite1.setSurfaceSize(canvasWidth,canvasHeight);
        blobSprite1.setTransparentColor(0xFFFFFF);
        // Left edge at x=50, vertically centred: on a 256-high canvas an image 100 high gets
        // y=(256-100)/2=78.
        blobSprite1.setSourcePosition(50,(canvasHeight-blobSprite1.imageHeight)/2);
        blobSprite2=loadSprite("data/blob2.gif");
        blobSprite2.setSurfaceSize(canvasWidth,canvasHeight);
        blobSprite2.setTransparentColor(0xFFFFFF);
        blobSprite2.setSourcePosition(50,130);
        blobSprite3=loadSprite("data/blob3.gif");
        blobSprite3.setSurfaceSize(canvasWidth,canvasHeight);
        blobSprite3.setTransparentColor(0xFFFFFF);
        blobSprite3.setSourcePosition(50,130);
        blobSprite4=loadSprite("data/blob4.gif");
        blobSprite4.setSurfaceSize(canvasWidth,canvasHeight);
        blobSprite4.setTransparentColor(0x000000);
        // The setup calls below act on lastObject, so it is pointed at the first object loaded
        // from the model before they run.
        waterScene.lastObject=waterScene.firstObject;
        waterScene.lastObject.setTexture(this.getImage(this.getDocumentBase(),"data/texture.jpg"));
        waterScene.lastObject.smooth();
        waterScene.lastObject.setShading(0x0000);
        waterScene.lastObject.setFlags(0x03);
        waterScene.lastObject.invert();
        waterScene.lastObject.setMode(0x0);
        waterScene.lastObject.reset();
        waterScene.lastObject.prepare();
        waterScene.lastObject.finish();
        waterScene.lastObject.commit();
        waterScene.initialize();
    }

    /**
     * Draws scene1 into buffer1 in layers: two faded rows of blobSprite2 scrolling in opposite
     * directions, seven rows of blobSprite3 that alternate direction, the deformed water model,
     * then blobSprite1 and blobSprite4 on top. Later draws cover earlier ones, so this order
     * decides what stays visible.
     */
    private final void scene1(double arg,int[] buffer1)
    {
        double a=arg;
        // The sphere gets phase a/10, which deform turns into a rate of a/20.
        deform(waterScene.findObject("GeoSphere0"),a/10);
        waterScene.lastCamera.fieldOfView=130;
        waterScene.lastCamera.setTarget(260,0,500);
        waterScene.lastCamera.setEye(260,0,500);
        // Camera roll swings between -0.5 and 0.5 as a grows.
        waterScene.lastCamera.roll=Math.cos(a/40)/2;
        for (int x=0; x<15; x++)
        {
            // Spacing is the image width plus 10, and subtracting a modulo that spacing scrolls
            // the row left and wraps. With width 40 and a=75 the spacing is 50 and the shift 25,
            // so copy x=1 sits at 25. The lower row adds the shift and subtracts one width, so it
            // scrolls right while still covering the left edge.
            blobSprite2.setSourcePosition(x*(blobSprite2.imageWidth+10)-(int)a%(blobSprite2.imageWidth+10),69);
            blobSprite2.drawFaded(buffer1,192);
            blobSprite2.setSourcePosition(x*(blobSprite2.imageWidth+10)+(int)a%(blobSprite2.imageWidth+10)-blobSprite2.imageWidth,104);
            blobSprite2.drawFaded(buffer1,192);
        }
        for (int x=0; x<2; x++)
        {
            // Java's % keeps the sign of the left operand, so ((int)-a)%w lies in (-w, 0]. With
            // w=100 and a=130, rows moving right place copies at 30 and -70 and rows moving left
            // at -30 and 70, so the two copies always span the first width of the row.
            blobSprite3.setSourcePosition((int)a%blobSprite3.imageWidth-(blobSprite3.imageWidth*x),26);
            blobSprite3.drawCopy(buffer1);
            blobSprite3.setSourcePosition(((int)-a)%blobSprite3.imageWidth+(blobSprite3.imageWidth*x),80);
            blobSprite3.drawCopy(buffer1);
            blobSprite3.setSourcePosition((int)a%blobSprite3.imageWidth-(blobSprite3.imageWidth*x),86);
            blobSprite3.drawCopy(buffer1);
            blobSprite3.setSourcePosition(((int)-a)%blobSprite3.imageWidth+(blobSprite3.imageWidth*x),115);
            blobSprite3.drawCopy(buffer1);
            blobSprite3.setSourcePosition((int)a%blobSprite3.imageWidth-(blobSprite3.imageWidth*x),172);
            blobSprite3.drawCopy(buffer1);
            blobSprite3.setSourcePosition((int)a%blobSprite3.imageWidth-(blobSprite3.imageWidth*x),194);
            blobSprite3.drawCopy(buffer1);
            blobSprite3.setSourcePosition(((int)-a)%blobSprite3.imageWidth+(blobSprite3.imageWidth*x),224);
            blobSprite3.drawCopy(buffer1);
        }
        // The water model is drawn after the background strips, centred 120 pixels right of the
        // canvas centre.
        waterScene.render(buffer1,canvasWidth,canvasHeight,canvasWidth/2+120,canvasHeight/2,a);
        // blobSprite1 keeps the position set in loadScene1.
        blobSprite1.drawCopy(buffer1);
        blobSprite4.setSourcePosition(58,26);
        blobSprite4.drawCopy(buffer1);
    }

    // scene2 ---------------------------------------------------------------------------------------

    private final void loadScene2()
    {
        chamferScene=new Renderer();
        cubeSprite1=loadSprite("data/cube1.gif");
        cubeSprite1.setSurfaceSize(canvasWidth,canvasHeight);
        cubeSprite1.setTransparentColor(0xFFFFFF);
        cubeSprite2=loadSprite("data/cube2.gif");
        cubeSprite2.setSurfaceSize(canvasWidth,canvasHeight);
        cubeSprite2.setTransparentColor(0xFFFFFF);
        cubeSprite3=loadSprite("data/cube3.gif");
        cubeSprite3.setSurfaceSize(canvasWidth,canvasHeight);
        cubeSprite3.setTransparentColor(0xFFFFFF);
        cubeSprite4=loadSprite("data/cube4.gif");
        cubeSprite4.setSurfaceSize(canvasWidth,canvasHeight);
        cubeSprite4.setTransparentColor(0xFFFFFF);
        chamferScene.addLight("light01");
        chamferScene.lastLight.setPosition(0.0,0.0,-5000.0);
        chamferScene.lastLight.loadPalette(this.getDocumentBase(),"data/red.pal");
        chamferScene.lastLight.intensity=1.0;
        chamferScene.lastLight.active=false;
        modelLoader.load(chamferScene,this.getDocumentBase(),"3ds/chamf.3ds");
        Integer ii;
        int idx=0;
        chamferScene.lastObject.hide();
        chamferScene.lastObject.prepare();
        chamferScene.lastObject.finish();
        chamferScene.lastObject.commit();
        for (int k=0; k<3; k++)
        for (int j=0; j<3; j++)
        for (int i=0; i<3; i++)
        {
            ii=new Integer(idx);
            // Each copy is named by its running index; the calls below set up lastObject, the copy
            // just made.
            chamferScene.copyObject("ChamferBox",ii.toString());
            chamferScene.lastObject.setRoundness(0.1);
            chamferScene.lastObject.scale(1.75,1.75,1.75);
            chamferScene.lastObject.smooth();
            chamferScene.lastObject.setShading(0x0000);
            chamferScene.lastObject.setSpecular(0.30000000000000004);
            chamferScene.lastObject.setFlags(0x0BBC);
            idx++;
        }
        chamferScene.initialize();
    }

    /**
     * Turns one layer of the 3x3x3 box grid a quarter turn at a time, brightens the moving boxes
     * mid-turn, orbits the camera and draws scrolling cube strips around the render. The turn
     * state lives in the spinIndex fields and lastAngle, so consecutive calls with a growing a
     * continue the same turn.
     */
    private final void scene2(double arg,int[] buffer1)
    {
        double a=arg;
        Vector3 viewer=new Vector3();
        TransformApplet viewmat=new TransformApplet();
        double rr=0;
        double rx=0;
        double ry=0;
        double rz=0;
        double sx=0;
        double sy=0;
        double sz=0;
        double cx=0;
        double cy=0;
        double cz=0;
        // The turn angle is (a - lastAngle)/40, so a quarter turn (pi/2, about 1.571) takes a to
        // grow by about 62.8.
        int rate=40;
        // When a turn passes pi/2 its axis is released, a random layer 0 to 2 is chosen on the
        // next axis, the angle drops to 0 and lastAngle restarts the count; Z and Y hand over to
        // X, and X hands over to Z.
        if (spinIndexZ!=-1)
        {
            rz=(a-lastAngle)/rate;
            if (rz>(Math.PI/2.0))
            {
                spinIndexZ=-1;
                spinIndexX=(int)(Math.random()*3);
                rz=0;
                lastAngle=a;
            }
        }
        if (spinIndexY!=-1)
        {
            ry=(a-lastAngle)/rate;
            if (ry>(Math.PI/2.0))
            {
                spinIndexY=-1;
                spinIndexX=(int)(Math.random()*3);
                ry=0;
                lastAngle=a;
            }
        }
        if (spinIndexX!=-1)
        {
            rx=(a-lastAngle)/rate;
            if (rx>(Math.PI/2.0))
            {
                spinIndexX=-1;
                spinIndexZ=(int)(Math.random()*3);
                rx=0;
                lastAngle=a;
            }
        }
        int idx=0;
        // Skips the first object and walks the next 27 in list order; the z, y, x loop order here
        // matches the k, j, i order in which loadScene2 made the copies, so each box keeps its
        // grid slot.
        chamferScene.lastObject=chamferScene.firstObject.next;
        for (int z=0; z<3; z++)
        for (int y=0; y<3; y++)
        for (int x=0; x<3; x++)
        {
            // A box moves only when it lies in the active layer of an axis that is turning.
            if ((spinIndexX!=-1 && x==spinIndexX) || (spinIndexY!=-1 && y==spinIndexY) || (spinIndexZ!=-1 && z==spinIndexZ))
            {
                // Grid slots 0, 1 and 2 map to offsets -200, 0 and 200 around the origin.
                double nx=((x-1)*200);
                double ny=((y-1)*200);
                double nz=((z-1)*200);
                // Three plane rotations by rx, ry and rz with coordinates swapped between them;
                // with all three at zero the chain gives back (nx, ny, nz), the same position the
                // else branch sets, so a box does not jump when its turn ends.
                sy=ny*Math.cos(rx)-nz*Math.sin(rx);
                sz=nz*Math.cos(rx)+ny*Math.sin(rx);
                sx=nx;
                cy=sz*Math.cos(ry)-sx*Math.sin(ry);
                cz=sx*Math.cos(ry)+sz*Math.sin(ry);
                cx=sy;
                sy=cz*Math.cos(rz)-cx*Math.sin(rz);
                sx=cx*Math.cos(rz)+cz*Math.sin(rz);
                chamferScene.lastObject.setPosition(sy,sx,cy);

                // rr takes the last nonzero angle of rx, ry and rz, checked in that order.
                if (rx!=0)
                    rr=rx;
                if (ry!=0)
                    rr=ry;
                if (rz!=0)
                    rr=rz;
                // Brightness follows (1 - cos 4rr)*128: 0 at the start and end of a quarter turn
                // and 256 at rr=pi/4, clamped to 127, so a turning box goes from 0x80 to 0xFF and
                // back.
                double bright=(1.0-Math.cos(rr*4.0))*128.0;
                if (bright>127)
                    bright=127;
                chamferScene.lastObject.setBrightness(0x80+((int)bright));
                chamferScene.lastObject.setRotation(rx*1.0,ry*1.0,rz*1.0);
            }
            else
            {
                chamferScene.lastObject.setPosition(((x-1)*200),((y-1)*200),((z-1)*200));
                chamferScene.lastObject.setRotation(0,0,0);
                chamferScene.lastObject.setBrightness(0x80);
            }
            chamferScene.lastObject=chamferScene.lastObject.next;
        }
        viewer.x=0;
        // The eye bobs 150 units up and down on a cosine of a read as degrees, sits 610 units out,
        // and is then swung about the Y axis by a/100 radians.
        viewer.y=Math.cos(a*Math.PI/180.0)*150;
        viewer.z=610;
        viewmat.setIdentity();
        viewmat.rotateY(a/100);
        viewmat.transformPoint(viewer,viewer);
        chamferScene.lastCamera.fieldOfView=120;
        chamferScene.lastCamera.setEye(viewer.x,viewer.y,viewer.z);
        chamferScene.lastCamera.setTarget(0,0,0);
        // Forty copies per row at a spacing of cubeSprite1's width plus 2; the upper row scrolls
        // left, the lower one right.
        for (int k=0; k<40; k++)
        {
            cubeSprite1.setSourcePosition(k*(cubeSprite1.imageWidth+2)-(int)a%(cubeSprite1.imageWidth+2),121);
            cubeSprite1.drawFaded(buffer1,128);
            cubeSprite4.setSourcePosition(k*(cubeSprite1.imageWidth+2)+(int)a%(cubeSprite1.imageWidth+2)-cubeSprite1.imageWidth,137);
            cubeSprite4.drawFaded(buffer1,128);
        }
        // The box grid is drawn between the faded cube strips and the foreground sprites.
        chamferScene.render(buffer1,canvasWidth,canvasHeight,canvasWidth/2,canvasHeight/2,a);
        cubeSprite2.setSourcePosition(60+32,60+24);
        cubeSprite2.drawCopy(buffer1);
        for (int k=0; k<40; k++)
        {
            // A column of cubeSprite3 at x=40 scrolling up, wrapping every width+5 pixels; the
            // image width sets the vertical spacing.
            cubeSprite3.setSourcePosition(40,(int)-a%(cubeSprite3.imageWidth+5)+k*(cubeSprite3.imageWidth+5));
            cubeSprite3.drawCopy(buffer1);
        }
        blobSprite4.setSourcePosition(48+54,(50*4)+11);
        blobSprite4.drawCopy(buffer1);
    }

    // scene3 ---------------------------------------------------------------------------------------

    private final void loadScene3()
    {
        sphereScene=new Renderer();
        sphereSprite1=loadSprite("data/spheres1.gif");
        sphereSprite1.setSurfaceSize(canvasWidth,canvasHeight);
        sphereSprite1.setTransparentColor(0xFFFFFF);

        sphereShade1=loadSprite("data/spheres1b.gif");
        // loadSprite cleared every top byte, so adding the shade's low byte shifted by 24 sets
        // that byte to it. The loop runs over the shade's pixel count, so both images are taken to
        // share a size.
        int l1=sphereShade1.imageWidth*sphereShade1.imageHeight;
        for (int j=0; j<l1; j++)
        {
            sphereSprite1.pixels[j]+=(sphereShade1.pixels[j]&0xFF)<<24;
        }
        sphereSprite2=loadSprite("data/spheres2.gif");
        sphereSprite2.setSurfaceSize(canvasWidth,canvasHeight);
        sphereSprite2.setTransparentColor(0xFFFFFF);
        sphereShade2=loadSprite("data/spheres2b.gif");
        // Here the count comes from the sprite rather than the shade; both images are again read
        // over the same length.
        int l2=sphereSprite2.imageWidth*sphereSprite2.imageHeight;
        for (int j=0; j<l2; j++)
        {
            sphereSprite2.pixels[j]+=(sphereShade2.pixels[j]&0xFF)<<24;
        }
        sphereSprite3=loadSprite("data/spheres3.gif");
        sphereSprite3.setSurfaceSize(canvasWidth,canvasHeight);
        sphereSprite3.setSourcePosition((canvasWidth-sphereSprite3.imageWidth)/2,(canvasHeight-sphereSprite3.imageHeight)/2);
        sphereSprite3.setTransparentColor(0xFFFFFF);
        sphereScene.addLight("light01");
        sphereScene.lastLight.setPosition(0.0,0.0,-5000.0);
        sphereScene.lastLight.loadPalette(this.getDocumentBase(),"data/blue.pal");
        sphereScene.lastLight.intensity=1.1500000000000001;
        sphereScene.addLight("light02");
        sphereScene.lastLight.setPosition(0.0,0.0,5000.0);
        sphereScene.lastLight.loadPalette(this.getDocumentBase(),"data/blue.pal");
        sphereScene.lastLight.intensity=1.1500000000000001;

        modelLoader.load(sphereScene,this.getDocumentBase(),"3ds/spheres.3ds");
        sphereScene.lastObject=sphereScene.firstObject;
        // Walks the whole object list; the loop leaves lastObject as null.
        while (sphereScene.lastObject!=null)
        {
            sphereScene.lastObject.setFlags(0x0BBC);
            sphereScene.lastObject.smooth();
            sphereScene.lastObject.setBrightness(0xD2);
            sphereScene.lastObject=sphereScene.lastObject.next;
        }
        sphereScene.initialize();
    }

    /**
     * Orbits the camera around three counter-rotating spheres and draws two scrolling columns and
     * two rotating rings of sphere sprites. Every 2000 ms it also draws the spheres flat on white
     * into fadeBuffer and then blends the live frame from that snapshot back to itself over about
     * 1.3 seconds.
     */
    private final void scene3(double arg,int[] buffer1)
    {
        double a=arg;
        // cameraPos is reset to (0, 0, 150) before each transform because transformPoint writes
        // its result back into it.
        cameraPos.x=0;
        cameraPos.y=0;
        cameraPos.z=150;
        cameraMatrix.setIdentity();

        cameraMatrix.translate(0,0,0);
        cameraMatrix.rotateY((a/100));
        cameraMatrix.transformPoint(cameraPos,cameraPos);
        sphereScene.lastCamera.setTarget(0,0,0);
        sphereScene.lastCamera.setEye(cameraPos.x,cameraPos.y,cameraPos.z);
        // Roll swings between -0.2 and 0.2.
        sphereScene.lastCamera.roll=Math.cos(a/100)/5;
        // Neighbouring spheres spin in opposite directions at a/100 radians.
        sphereScene.findObject("GeoSphere0").setRotation(0,-a/100,0);
        sphereScene.findObject("GeoSphere1").setRotation(0,a/100,0);
        sphereScene.findObject("GeoSphere2").setRotation(0,-a/100,0);
        for (int i=0; i<20; i++)
        {
            // Two columns of sphereSprite1 at x=40 and x=60 scroll in opposite directions,
            // wrapping every width+5 pixels.
            sphereSprite1.setSourcePosition(40,(int)-a%(sphereSprite1.imageWidth+5)+i*(sphereSprite1.imageWidth+5));
            sphereSprite1.drawCopy(buffer1);
            sphereSprite1.setSourcePosition(60,(int)a%(sphereSprite1.imageWidth+5)+i*(sphereSprite1.imageWidth+5)-sphereSprite1.imageWidth);
            sphereSprite1.drawCopy(buffer1);
        }
        sphereScene.prepareFrame(width/2,height/2,a);
        sphereScene.drawFaces(buffer1,width,height);

        resetFlag=false;
        // -1 marks first use; both timers start at the current time, so the first reset comes 2000
        // ms later.
        if (lastTimeMs==-1)
            lastTimeMs=(int)System.currentTimeMillis();
        if (lastFadeTime==-1)
            lastFadeTime=(int)System.currentTimeMillis();
        if ((int)System.currentTimeMillis()-lastTimeMs>=2000)
        {
            lastTimeMs=(int)System.currentTimeMillis();
            resetFlag=true;
        }
        if (resetFlag)
        {
            // On a reset the snapshot is drawn on white with flags and shading at 0, then flags
            // are set to 4 for the frames that follow; these loops also leave lastObject null.
            for (int i=0; i<pixelCount; i++)
                fadeBuffer[i]=0xFFFFFF;

            sphereScene.lastObject=sphereScene.firstObject;
            while (sphereScene.lastObject!=null)
            {
                sphereScene.lastObject.setFlags(0x0000);
                sphereScene.lastObject.setShading(0x0000);
                sphereScene.lastObject=sphereScene.lastObject.next;
            }
            sphereScene.prepareFrame(width/2,height/2,a);
            sphereScene.drawFaces(fadeBuffer,width,height);

            sphereScene.lastObject=sphereScene.firstObject;
            while (sphereScene.lastObject!=null)
            {
                sphereScene.lastObject.setShading(0x0000);
                sphereScene.lastObject.setFlags(0x0004);
                sphereScene.lastObject=sphereScene.lastObject.next;
            }
        }
        // Milliseconds since the last reset divided by 5 and clamped to 0..255: 0 right after a
        // reset, 255 from 1275 ms on.
        int pulseFade=(int)((int)(System.currentTimeMillis()-lastTimeMs)/5.0);
        if (pulseFade>255)
            pulseFade=255;
        if (pulseFade<0)
            pulseFade=0;
        int r1,g1,b1,r2,g2,b2;
        // q1 weights the live frame and q2=256-q1 the snapshot; each channel sum is divided by 256
        // with >>8.
        int q1=pulseFade;
        int q2=256-q1;
        // Blending waits 2000 ms after lastFadeTime and stops once pulseFade reaches 255, leaving
        // the live frame. For q1=128, a live red of 200 and a snapshot red of 255 give
        // (25600+32640)>>8 = 227.
        if ((int)System.currentTimeMillis()-lastFadeTime>=2000)
        {
            if (pulseFade<255)
                    for (int j=0; j<pixelCount; j++)
                    {
                        int is9=buffer1[j];
                        r1=((is9>>16)&0xFF)*q1;
                        g1=((is9>>8)&0xFF)*q1;
                        b1=(is9&0xFF)*q1;
                        is9=fadeBuffer[j];
                        r2=((is9>>16)&0xFF)*q2;
                        g2=((is9>>8)&0xFF)*q2;
                        b2=(is9&0xFF)*q2;
                        buffer1[j]=(((r1+r2)>>8)<<16) + (((g1+g2)>>8)<<8)+((b1+b2)>>8);
                    }
        }

        int cej=60;
        for (int j=0; j<3; j++)
        {
            // 2.0943951023931953 is 2*pi/3, so three sprites sit 120 degrees apart on a circle of
            // radius 60 around (340, 100), turning with a/100.
            double rad=j*2.0943951023931953;
            sphereSprite2.setSourcePosition(340+(int)(Math.cos(rad+(a/100))*(cej)),100+(int)(Math.sin(rad+(a/100))*cej));
            sphereSprite2.drawBlended(buffer1);
        }
        cej=110;
        for (int j=0; j<13; j++)
        {
            // 0.5235987755982988 is pi/6: thirteen sprites at 30-degree steps on a circle of
            // radius 110 around (360, 120), turning the opposite way.
            double rad=j*0.5235987755982988;
            sphereSprite1.setSourcePosition(360+(int)(Math.cos(rad-(a/100))*(cej)),120+(int)(Math.sin(rad-(a/100))*cej));
            sphereSprite1.drawBlended(buffer1);
        }
        // sphereSprite3 is centred on the canvas by loadScene3 and drawn last, over everything
        // else.
        sphereSprite3.drawCopy(buffer1);
    }

    // scene4 ---------------------------------------------------------------------------------------

    private final void loadScene4()
    {
        wireScene=new Renderer();
        wireSprite1=loadSprite("data/wire1.gif");
        wireSprite1.setSurfaceSize(canvasWidth,canvasHeight);
        wireSprite1.setTransparentColor(0xFFFFFF);
        wireSprite2=loadSprite("data/wire2.gif");
        wireSprite2.setSurfaceSize(canvasWidth,canvasHeight);
        wireSprite2.setTransparentColor(0xFFFFFF);
        wireSprite3=loadSprite("data/wire3.gif");
        wireSprite3.setSurfaceSize(canvasWidth,canvasHeight);
        wireSprite3.setTransparentColor(0xFFFFFF);
        wireSprite3.setSourcePosition((canvasWidth-wireSprite3.imageWidth)/2,(canvasHeight-wireSprite3.imageHeight)/2);
        wireShade=loadSprite("data/wire3b.gif");
        // The count comes from the shade image, so wire3b is taken to match wireSprite3's size.
        int l1=wireShade.imageWidth*wireShade.imageHeight;
        for (int k=0; k<l1; k++)
        {
            wireSprite3.pixels[k]+=(wireShade.pixels[k]&0xFF)<<24;
        }
        modelLoader.loadFull(wireScene,this.getDocumentBase(),"3ds/kugle1.3ds");
        wireScene.lastObject=wireScene.firstObject;
        while (wireScene.lastObject!=null)
        {
            wireScene.lastObject.smooth(1000);
            wireScene.lastObject.setShading(0x0000);
            wireScene.lastObject.setFlags(0x0000);
            wireScene.lastObject.flatten();
            wireScene.lastObject.setMode(0x0);
            wireScene.lastObject=wireScene.lastObject.next;
        }
        wireScene.lastLight=wireScene.firstLight;
        while (wireScene.lastLight!=null)
        {
            wireScene.lastLight.intensity=1.0;
            wireScene.lastLight.loadPalette(this.getDocumentBase(),"data/blue.pal");
            wireScene.lastLight=wireScene.lastLight.next;
        }
        wireScene.initialize();
    }

    // Shifts each row of the 500x256 buffer by a random offset, wrapping around.
    private final void transposeHorizontalBand(int[] b,int[] d)
    {
        // offs1 is the start index of the current row; each row reads from offs2 pixels to its
        // right, with offs2 random in [0, waveOffset).
        int offs1=0,offs2;
        int w=500;
        int h=256;
        int w2;
        for (int z1=0; z1<h; z1++)
        {
            offs2=(int)(Math.random()*waveOffset);
            int x1=0;
            while (x1<w)
            {
                w2=offs2+x1;

                // Reads past the row end wrap to its start: with offs2=30 at x1=480, w2=510
                // becomes offs1+10. The w2<0 case only arises for a negative offs2.
                if (w2>=w)
                    w2=offs1+offs2+x1-w;
                else
                if (w2<0)
                    w2=offs1+w+offs2+x1;
                else
                    w2=offs2+x1+offs1;
                d[offs1+x1]=b[w2];
                x1++;
            }
            offs1+=w;
        }
    }

    // Shifts each column of the 500x256 buffer by a random offset, wrapping around.
    private final void transposeVerticalBand(int[] b,int[] d)
    {
        // Fixed 500x256 layout; b and d must each hold at least 128000 ints.
        int w=500;
        int h=256;
        int offs1=0,offs2;
        int w2,h2;
        for (int x=0; x<w; x++)
        {
            // Each column gets its own random shift in [0, waveOffset) and reads the pixel that
            // many rows below, wrapping past row 255 to the top: with offs2=40 at y=230, h2=270
            // becomes 14 and the source index is x+14*500.
            offs2=(int)(Math.random()*waveOffset);
            int dest=0;
            int y=0;
            while (y<h)
            {
                h2=offs2+y;
                if (h2>=h)
                {
                    h2=(h2-h);
                    w2=x+h2*w;
                }
                else
                if (h2<0)
                {
                    h2=h+h2;
                    w2=x+h2*w;
                }
                else
                    w2=x+h2*w;
                // dest moves down the column by one row of w pixels per step.
                d[dest+x]=b[w2];
                y++;
                dest+=w;
            }
        }
    }

    /**
     * Draws the rotating wire model centred on the canvas, then a faded strip of wireSprite1 and a
     * faster strip of wireSprite2 across the middle, and blends the centred wireSprite3 on top.
     */
    private final void scene4(double arg,int[] buffer1)
    {
        wireScene.lastCamera.fieldOfView=140;
        wireScene.lastCamera.setEye(0,0,60);
        int width2=canvasWidth/2;
        int height2=canvasHeight/2;
        // Only the first object turns, at arg/100 radians about X and Y.
        wireScene.firstObject.setRotation(arg/100,arg/100,0);
        wireScene.render(buffer1,canvasWidth,canvasHeight,width2,height2,arg);

        for (int x=0; x<7; x++)
        {
            // Seven copies at a spacing of width+4 scroll right with arg and wrap; the strip is
            // vertically centred.
            wireSprite1.setSourcePosition(x*(wireSprite1.imageWidth+4)+(int)arg%(wireSprite1.imageWidth+4)-wireSprite1.imageWidth,(canvasHeight-wireSprite1.imageHeight)/2);
            wireSprite1.drawFaded(buffer1,153);
        }
        for (int x=0; x<19; x++)
        {
            // Nineteen copies moving 1.5 times as fast; the left shift uses wireSprite1's width.
            wireSprite2.setSourcePosition(x*(wireSprite2.imageWidth+4)+(int)(arg*1.5)%(wireSprite2.imageWidth+4)-wireSprite1.imageWidth,(canvasHeight-wireSprite2.imageHeight)/2);
            wireSprite2.drawCopy(buffer1);
        }
        // wireSprite3 keeps the centred position set in loadScene4.
        wireSprite3.drawBlended(buffer1);
    }

    // Various helpers & loops----------------------------------------------------------------------------------

    /**
     * Buffer copy utility copying from end to start.
     *
     * @param buffer1 source pixel buffer
     * @param buffer2 destination pixel buffer
     */
    public final void copyReverse(int[] buffer1,int[] buffer2)
    {
        // Writes buffer1 into buffer2 in reverse order over 128000 pixels, which for a 500x256
        // image is a half-turn rotation. The two arrays must differ, since copying in place would
        // overwrite source pixels before they are read.
        int i2=0;
        for (int i=127999; i>=0; i--)
        {
            buffer2[i2]=buffer1[i];
            i2++;
        }
    }

    /**
     * Adds strength to each channel of every one of 128000 pixels and clamps at 255, so a larger
     * strength lightens towards white; with strength 50 a channel of 230 becomes 255 and one of
     * 100 becomes 150. from and to may be the same array because each pixel is read before it is
     * written, and the top byte is dropped.
     */
    public final void darkenImage(int[] from,int[] to,int strength)
    {
        int is9,r1,g1,b1;
        for (int i=0; i<128000; i++)
        {
            is9=from[i];
            r1=(is9>>16)&0xFF;
            g1=(is9>>8)&0xFF;
            b1=(is9)&0xFF;
            r1+=strength;
            if (r1>255) r1=255;
            g1+=strength;
            if (g1>255) g1=255;
            b1+=strength;
            if (b1>255) b1=255;
            to[i]=(r1<<16)+(g1<<8)+b1;
        }
    }

    // animation ------------------------------------------------------------------------------------

    /**
     * Producer pipeline loop.
     *
     * <p>Renders each demo scene into a pixel buffer (image composites + optional software-3D passes), then calls
     * {@link #flushFrame()} to push it to the viewer's display instance via ImageProducer consumers.</p>
     */
    public final void run()
    {
        // Shows the loading screen once before the long loading steps below.
        paint(this.getGraphics());
        repaint();
        // The image flushFrame draws; it takes its pixels from this applet acting as
        // ImageProducer.
        frameImage=this.createImage(this);
        music=this.getAudioClip(this.getCodeBase(),"data/ATB - 8pm till I come (scooter remix).au");
        // Scenes load in the order 1, 2, 4, 3, each filling its own Renderer and sprite fields.
        loadScene1();
        loadScene2();
        loadScene4();
        loadScene3();

        // The display must exist before the loop, since flushFrame draws into
        // display.frameGraphics.
        this.display=new MainFrame();
        this.display.start(this);
        ImageBlitter spriteLogo=loadSprite("data/fisselogo.gif");
        spriteLogo.setSurfaceSize(canvasWidth,canvasHeight);
        spriteLogo.setTransparentColor(0xFFFFFF);
        spriteLogo.setSourcePosition(0,0);
        ImageBlitter spriteHappy=loadSprite("data/happyfisse.gif");
        spriteHappy.setSurfaceSize(canvasWidth,canvasHeight);
        spriteHappy.setTransparentColor(0xFF0000);
        spriteHappy.setSourcePosition(0,0);
        System.gc();
        // From here on paint stops drawing the loading screen.
        loaded=true;
        try
        {
            Thread.sleep(10);
        }
        catch (InterruptedException e) {};
        startTime=(int)System.currentTimeMillis();
        frameStart=(int)System.currentTimeMillis();
        double a1=0;
        int i2=0;
        // 0 until the first frame is sent; the music then starts and frameStart is moved to that
        // moment.
        int playing=0;
        while (true)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {};
            // Time since the music started, or since loading ended before the first frame.
            timePassed=(int)System.currentTimeMillis()-frameStart;
            // When advanceIfPassed returns true for timePassed, the scene may change and this pass
            // draws with heavier warping; otherwise the else branch draws the normal frame.
            if (thresholdCursor.advanceIfPassed(timePassed))
            {
                if (thresholdCursor.current==10)
                {
                    currentScene=1;
                }
                if (thresholdCursor.current==20)
                {
                    currentScene=2;
                }
                if (thresholdCursor.current==30)
                {
                    currentScene=3;
                }
                if (thresholdCursor.current==99)
                {
                    currentScene=4;
                }
                // scratchBuffer is cleared to black here, and refilled with white below on passes
                // where i2 is 1.
                int ck=0;
                for (int k=0; k<pixelCount; k++)
                    scratchBuffer[ck++]=0;
                double r1;
                // a1 is milliseconds since startTime divided by 20, so 4000 ms gives 200; every
                // scene uses it as its animation angle.
                a1=(int)(System.currentTimeMillis()-startTime)/20.0;
                // r1 is sin + cos + 1 with a1 read as degrees. Since sin+cos ranges over about
                // [-1.414, 1.414], after the clamp r1 lies in [-0.414, 1] and
                // waveOffset=(int)(r1*30)+30 lies between 18 and 60; at a1=0, r1=2 is clamped to
                // 1, giving 60.
                r1=Math.sin((a1*Math.PI/180.0))+
               (Math.cos((a1*Math.PI/180.0))+1);
                if (r1>1.0)
                    r1=1.0;
                waveOffset=(int)(r1*30)+30;
                if (waveOffset<0)
                    waveOffset=0;
                // i2 flips between 0 and 1 on each pass through this branch: 1 draws into
                // scratchBuffer and warps into frameBuffer, 0 draws into frameBuffer directly.
                i2++;
                i2&=1;
                int ck1=0;

                if (i2==1)
                {
                    for (int k=0; k<pixelCount; k++)
                        scratchBuffer[ck1++]=0xFFFFFF;
                    // currentScene maps to drawing methods as follows: 0 → scene1, 1 → scene3, 2 →
                    // scene2, 3 and 4 → scene4. Scene 4 also stamps spriteLogo.
                    if (currentScene==0)
                    {
                        lastFadeTime=-1;
                        // Scene 1 runs here at four times the angle plus 2000, so these frames
                        // jump ahead of the normal ones.
                        scene1((a1)*4.0+2000,scratchBuffer);
                        transposeVerticalBand(scratchBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        // Half the time the warped result is replaced by the unwarped frame turned
                        // half around.
                        if (Math.random()>0.5D)
                        {
                            copyReverse(scratchBuffer,frameBuffer);
                        }
                    }
                    if (currentScene==1)
                    {
                        scene3(a1,scratchBuffer);
                        copyReverse(scratchBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                    }
                    if (currentScene==2)
                    {
                        scene2(a1/2,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                    }
                    if (currentScene==3)
                    {
                        scene4(a1,scratchBuffer);
                        // Only when the cursor's current mark is 0 is the frame warped straight
                        // from scratchBuffer; otherwise it is first turned half around.
                        if (thresholdCursor.current==0)
                        {
                            transposeVerticalBand(scratchBuffer,frameBuffer);
                        }
                        else
                        {
                            copyReverse(scratchBuffer,frameBuffer);
                            transposeVerticalBand(frameBuffer,frameBuffer);
                        }
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                    }
                    if (currentScene==4)
                    {
                        scene4(a1,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        // The logo is drawn after the warp, so it is not distorted.
                        spriteLogo.drawCopy(frameBuffer);
                    }
                }
                else
                {
                    for (int k=0; k<pixelCount; k++)
                        frameBuffer[ck1++]=0xFFFFFF;
                    if (currentScene==0)
                    {
                        lastFadeTime=-1;
                        // Scene 1 at 23 times the angle, warped along one axis chosen at random.
                        scene1((a1)*23.0,frameBuffer);
                        if (Math.random()>0.5D)
                        {
                            transposeVerticalBand(frameBuffer,frameBuffer);
                        }
                        else
                        {
                            transposeHorizontalBand(frameBuffer,frameBuffer);
                        }
                    }
                    if (currentScene==1)
                    {
                        scene3(a1,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                    }
                    if (currentScene==2)
                    {
                        scene2(a1/2,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                    }
                    if (currentScene==3)
                    {
                        scene4(a1,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                    }
                    if (currentScene==4)
                    {
                        scene4(a1,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        spriteLogo.drawCopy(frameBuffer);
                    }
                }
            }
            else
            {
                // Normal pass: clear both buffers to white, recompute a1 and waveOffset as above,
                // then draw the current scene with lighter effects.
                int ck1=0;
                for (int k=0; k<pixelCount; k++)
                    frameBuffer[ck1++]=0xFFFFFF;
                double r1;
                a1=(int)(System.currentTimeMillis()-startTime)/20.0;
                r1=Math.sin((a1*Math.PI/180.0))+
               (Math.cos((a1*Math.PI/180.0))+1);
                if (r1>1.0)
                    r1=1.0;
                waveOffset=(int)(r1*30)+30;
                if (waveOffset<0)
                    waveOffset=0;
                ck1=0;
                for (int k=0; k<pixelCount; k++)
                    scratchBuffer[ck1++]=0xFFFFFF;
                if (currentScene==0)
                {
                    lastFadeTime=-1;
                    // Scene 1 runs at 1.5 times the angle on normal frames.
                    scene1((a1)*1.5,frameBuffer);
                }
                if (currentScene==1)
                {
                    // Half the time scene3 is shown as drawn, otherwise turned half around through
                    // scratchBuffer.
                    if (Math.random()>=0.5D)
                    {
                        scene3(a1,frameBuffer);
                    }
                    else
                    {
                        scene3(a1,scratchBuffer);
                        copyReverse(scratchBuffer,frameBuffer);
                    }
                }
                if (currentScene==2)
                {
                    scene2(a1/2,frameBuffer);
                    // chg swings between 0 and 100 on a sine of a1 read as degrees, so the box
                    // scene pulses lighter and back.
                    int chg=(int)((Math.sin((a1*Math.PI/180.0))*50.0)+50.0);
                    darkenImage(frameBuffer,frameBuffer,chg);
                }
                if (currentScene==3)
                {
                    scene4(a1,frameBuffer);
                    // Scene 4 is warped on about half of the normal frames.
                    if (Math.random()>=0.5D)
                    {
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                        transposeVerticalBand(frameBuffer,frameBuffer);
                        transposeHorizontalBand(frameBuffer,frameBuffer);
                    }
                }
                if (currentScene==4)
                {
                    scene4(a1,frameBuffer);
                    transposeVerticalBand(frameBuffer,frameBuffer);
                    transposeHorizontalBand(frameBuffer,frameBuffer);
                    transposeVerticalBand(frameBuffer,frameBuffer);
                    transposeHorizontalBand(frameBuffer,frameBuffer);
                    spriteLogo.drawCopy(frameBuffer);
                }
            }
            // The overlay is drawn after all scene work so it sits on top, and never in scene 4.
            if (keyHeld && currentScene!=4) spriteHappy.drawCopy(frameBuffer);
            flushFrame();

            if (playing==0)
            {
                // The music starts after the first frame is shown and frameStart restarts there,
                // so scene timing runs from the start of the music.
                music.play();
                frameStart=(int)System.currentTimeMillis();
                playing=1;
            }
        }
    }

    /**
     * Calls paint directly, skipping Component.update's clearing of the background.
     */
    public final void update(Graphics gr)
    {
        paint(gr);
    }

    /**
     * Before loading ends, fills the applet white and centres "Loading..." in bold 12-point
     * SansSerif; afterwards it draws nothing, since frames reach the display frame through
     * flushFrame.
     */
    public final void paint(Graphics g)
    {
        if (!loaded)
        {
            Graphics g2=this.getGraphics();
            g2.setColor(Color.white);
            g2.fillRect(0,0,canvasWidth,canvasHeight);
            g2.setColor(Color.black);
            Font testFont=new Font("SansSerif",1,12);
            FontMetrics testFontMetrics=this.getFontMetrics(testFont);
            g2.setFont(testFont);
            g2.drawString("Loading...",(canvasWidth-testFontMetrics.stringWidth("Loading..."))/2,(canvasHeight-testFontMetrics.getHeight())/2);
            g2.dispose();
        }
    }

    /**
     * Loads an image from the document base, waits for it through the MediaTracker, copies its
     * pixels into a new ImageBlitter of the same size and clears the top byte of every pixel. Load
     * and grab exceptions are caught and ignored.
     */
    private final ImageBlitter loadSprite(String resourcePath)
    {
        PixelGrabber pixelGrabber=null;
        Image spriteImage=this.getImage(this.getDocumentBase(),resourcePath);
        // Every sprite uses tracker ID 0, so waitForID also covers images added earlier, which are
        // already complete.
        tracker.addImage(spriteImage,0);
        try
        {
            tracker.checkID(0,true);
            tracker.waitForID(0);
        }
        catch (Exception e)
        {
        }
        ImageBlitter sprite=new ImageBlitter(spriteImage.getWidth(this),spriteImage.getHeight(this));
        // Offset 0 and a scan size equal to the width give a row-major copy into sprite.pixels.
        pixelGrabber=new PixelGrabber(spriteImage,0,0,spriteImage.getWidth(this),spriteImage.getHeight(this),sprite.pixels,0,spriteImage.getWidth(this));
        try
        {
            pixelGrabber.grabPixels();
        }
        catch (InterruptedException e)
        {
        }
        //strip alpha
        int length1=sprite.imageWidth*sprite.imageHeight;
        // Clearing the top byte leaves plain 0xRRGGBB values to compare with transparent colours
        // and frees the byte that loadScene3 and loadScene4 fill from shade images.
        for (int j=0; j<length1; j++)
            sprite.pixels[j]&=0xFFFFFF;
        return (sprite);
    }

    /**
     * Sends frameBuffer to every registered consumer as one complete top-down frame, then draws
     * frameImage centred on the screen, not on the applet, into the display frame's Graphics and
     * asks for a repaint.
     */
    private final void flushFrame()
    {
        Graphics cv=display.frameGraphics;
        Enumeration consumerEnum=consumers.elements();
        Toolkit tk=Toolkit.getDefaultToolkit();
        while (consumerEnum.hasMoreElements())
        {
// send image to consumer
            ImageConsumer ic=(ImageConsumer)consumerEnum.nextElement();
            // The hints say the pixels come top-down in whole scan lines in a single pass;
            // SINGLEFRAMEDONE below marks the frame complete.
            ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
            ic.setPixels(0,0,canvasWidth,canvasHeight,colorModel,frameBuffer,0,canvasWidth);
            ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
// draw the frame centred on the screen
        Dimension d=tk.getScreenSize();
        int wb=(canvasWidth);
        int hb=(canvasHeight);
        // Centred on the screen size: for a 1024x768 screen and a 500x256 frame the top-left
        // corner is (262, 256).
        cv.drawImage(frameImage,d.width/2-wb/2,d.height/2-hb/2,null);
        repaint();
    }

    public final boolean handleEvent(Event e)
    {
        // Quitting takes two steps: releasing a key during scene 4 sets closing, and the
        // next key press calls display.shutdown(). While a key is held outside scene 4, run
        // overlays spriteHappy.
        if (e.id==Event.KEY_PRESS)
        {
            if (closing) {
                display.shutdown();
            }
            keyHeld=true;
        }
        if (e.id==Event.KEY_RELEASE)
        {
            if (currentScene==4) closing=true;
            keyHeld=false;
        }
        // The event still goes to Applet's default handling, so these key handlers never consume
        // it.
        return super.handleEvent(e);
    }

    /**
     * A consumer already in the list is ignored; a new one is told the frame size and colour model
     * once, before flushFrame starts sending it pixels.
     */
    public final void addConsumer(ImageConsumer ic)
    {
        if (consumers.contains(ic))
            return;
        consumers.addElement(ic);
        ic.setDimensions(canvasWidth,canvasHeight);
        ic.setColorModel(colorModel);
    }

    public final boolean isConsumer(ImageConsumer ic)
    {
        return consumers.contains(ic);
    }

    /**
     * Removing a consumer that was never added leaves the list unchanged.
     */
    public final void removeConsumer(ImageConsumer ic)
    {
        consumers.removeElement(ic);
    }

    /**
     * Registering is all this does: the consumer gets pixels with the next frame flushFrame sends,
     * not at once.
     */
    public final void startProduction(ImageConsumer ic)
    {
        addConsumer(ic);
    }

    /**
     * Does nothing; every frame already goes out top-down, left to right.
     */
    public final void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }

    /**
     * Sets the starting state: -1 markers for the scene2 X and Z axes and the scene3 timers, and
     * the reusable vector and matrix for scene3's camera. The buffers are made later in init, once
     * the size is known.
     */
    public elektro()
    {
        modelLoader=new ThreeDsLoader();
        spinIndexX=-1;
        spinIndexZ=-1;
        cameraPos=new Vector3();
        cameraMatrix=new TransformApplet();
        lastTimeMs=-1;
        resetFlag=false;
        lastFadeTime=-1;
        sampleCount=1000;
        thresholdCursor=new ThresholdCursor();
        keyHeld=false;
        closing=false;
    }
}
