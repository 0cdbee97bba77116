/*
 * Draws text and images onto a MIDP Graphics for the canvas, and loads the fonts, images, text and
 * save records that this drawing needs. Text uses either a device Font or a bitmap font cut from a
 * glyph-sheet image. Images are drawn whole, as clipped frames, or mirrored one pixel line at a
 * time. Files come from the jar, or else from a packed resource file. Reading shares one cursor
 * (stream, buffer, bufferPos, bufferLimit, bufferBase, eof, encoding), so each openFile must come
 * before its readByte or readLine calls and be followed by closeFile, and only one file can be
 * read at a time. PNG palettes can be swapped before decoding, with the chunk CRC recomputed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameGraphics
{
    // Basics
    public SceneCanvas canvas;
    /**
     * Used by every drawing method but never assigned in this class, so the caller must set it
     * before drawing.
     */
    public Graphics graphics;

    // Fonts
    private Font fonts[] = new Font[7];
    /**
     * Glyph sheet for each bitmap-font slot; a slot whose fonts entry is null is drawn from this
     * image instead of a device font.
     */
    private Image fontImages[] =  new Image[7];
    /**
     * Per slot, the pixel width of each glyph, indexed by character code minus 32; loadFont reads
     * 112 entries, 8 per sheet row.
     */
    public short charWidths[][] = new short[7][];
    /**
     * X position of each glyph inside its sheet row; it restarts at 0 every 8 glyphs because each
     * row holds 8 glyphs.
     */
    public short charOffsets[][] = new short[7][];
    public short fontHeights[] = new short[7];
    public int currentFont = 0;
    /**
     * Cached by setFont; drawString uses halfHeight to turn vertical centring into a top anchor.
     */
    public int currentHeight, halfHeight;
    /**
     * Ring of six saved clip rectangles used by pushClip and popClip; clipDepth is the next free
     * slot, 0 to 5.
     */
    public int clipDepth = 0;
    public int clipXs[] = new int[6];
    public int clipYs[] = new int[6];
    public int clipWidths[] = new int[6];
    public int clipHeights[] = new int[6]; 

    // File IO
    public byte buffer[] = null;
    /**
     * Bytes of the last PNG read by loadImageData, kept so that a later call with mode bit 2 can
     * patch them again without rereading.
     */
    public byte imageBytes[] = null;
    public int bufferSize = 1024;
    public InputStream stream;
    public boolean eof = false;
    public String encoding;
    /**
     * readByte cursor: bufferPos counts bytes consumed so far, bufferLimit counts bytes read from
     * the stream, and bufferBase maps a global position to an index in buffer.
     */
    public int bufferPos = 0, fileLength = 0, bufferLimit = 0, bufferBase = 0;

    public Random random = new Random();

    // Screen
    public int width, height;

    // Image
    public Image[] images = new Image[512];
    /**
     * Per-frame tables for drawImageFrame: frame aa of image id is at index imageGroupBase[id]+aa.
     */
    public short[] imageOriginX = new short[256];
    public short[] imageOriginY = new short[256];
    public short[] imageWidths = new short[256];
    public short[] imageHeights = new short[256];
    public short[] imageGroupBase = new short[64];

    // Patch
    public String resourcePath;
    /**
     * Directory of the packed file at resourcePath: entry i is named resourceNames[i], starts
     * resourceOffsets[i] bytes in and is resourceSizes[i] bytes long.
     */
    public String resourceNames[] = null;
    public int resourceSizes[];
    public int resourceOffsets[];

    // Colours
    public int[] gradient = new int[91];
    
	/**
	 * CRC-32 lookup table, filled lazily by initCrcTable on the first updateCrc call.
	 */
	private static long crcTable[] = new long[256];
	private boolean crcReady = false;
    
    // Record store
    public RecordStore recordStore;

	/**
	 * The canvas must already report its size, because initSize reads it here; slot 0 starts as
	 * the plain, small system font (face 0, style 0, size 8).
	 */
	public GameGraphics(SceneCanvas p)
	{
        System.out.println("Init Serv....");

        canvas = p;
        initSize();

        initTimer();
        initGradient(128);
        createFont(0, 0, 0, 8);
	}

    private void initSize()
    {
        width  = canvas.getWidth();
        height = canvas.getHeight();

        // A reported height of 146 is stored as 160, so all layout uses 160.
        if (height == 146)
            height = 160;

        random.setSeed(System.currentTimeMillis());
    }

    //Set font
    final public void setFont(int font)
    {
        // Bitmap slots have no Font, so the Graphics font is left alone and drawText draws them
        // instead; e.g. a height of 15 gives halfHeight 7.
        if (fonts[font]!=null)
            graphics.setFont(fonts[font]);

        currentHeight=fontHeights[font];
        halfHeight=currentHeight>>1;
        currentFont=font;
    }

    /**
     * Loads a bitmap font: the sheet image gives the glyph height (image height / 15), and a
     * companion file gives one width byte per glyph.
     */
    private void loadFont(int id, String file)
    {

        fonts[id] = null;
        fontImages[id] = loadImageFile(file,0);
        charWidths[id] = new short[14*8];
        charOffsets[id] = new short[14*8];
        fontHeights[id] = (short)(fontImages[id].getHeight()/15);

        // The companion file name is the image name with its last three characters replaced by
        // "fnt", e.g. "/big.png" becomes "/big.fnt".
        openFile(file.substring(0,file.length()-3)+"fnt");
        int index = 0;

        for (int i = 0; i < 14; i++)
        {
            int x = 0;

            for (int j = 0; j < 8; j++)
            {
                charWidths[id][index] = (short)readByte();
                charOffsets[id][index] = (short)x;
                x += charWidths[id][index];
                index++;
            }
        }
        closeFile();
    }

    /**
     * Returns the whole file, or null if it is missing or empty; openFile has already measured
     * fileLength by reading the file once.
     */
    public final byte[] readFile(String fileName)
    {
        int result = -2, offset = 0;
        if(!openFile(fileName)) return null;

        byte data[] = new byte[fileLength];
        try{
            while(result!=-1&result!=0) if((result = stream.read(data,offset,fileLength-offset))!=-1) offset+=result;
        } catch(IOException ie){}
        closeFile();
        return data;
    }

    /**
     * Folds accented Latin-1 codes to their base ASCII letter, so the bitmap font draws the bare
     * letter (e.g. 233 becomes 'e'). Six other codes map to glyph codes 128 to 133, and all
     * remaining codes are returned unchanged.
     */
    private static int toAscii(int charValue)
    {
        char value = (char)charValue;

        if (charValue>=192&charValue<=197)
            value='A';
        else if (charValue>=199&charValue<=199)
            value='C';
        else if (charValue>=200&charValue<=203)
            value='E';
        else if (charValue>=204&charValue<=207)
            value='I';
        else if (charValue>=209&charValue<=209)
            value='N';
        else if (charValue>=210&charValue<=214)
            value='O';
        else if (charValue>=217&charValue<=220)
            value='U';
        else if (charValue>=221&charValue<=221)
            value='Y';
        else if (charValue>=224&charValue<=229)
            value='a';
        else if (charValue>=231&charValue<=231)
            value='c';
        else if (charValue>=232&charValue<=235)
            value='e';
        else if (charValue>=236&charValue<=239)
            value='i';
        else if (charValue>=241&charValue<=241)
            value='n';
        else if (charValue>=242&charValue<=246)
            value='o';
        else if (charValue>=249&charValue<=252)
            value='u';
        else if (charValue>=253&charValue<=255)
            value='y';

    //Special chars
        else if (charValue==161)
            value=128;
        else if (charValue==181)
            value=129;
        else if (charValue==198)
            value=130;
        else if (charValue==230)
            value=131;
        else if (charValue==191)
            value=132;
        else if (charValue==223)
            value=133;

        return value;
    }

    /**
     * Returns the glyph code of the accent mark to draw over a folded letter, 136 to 142 (8*17
     * plus an offset), or 0 when there is none.
     */
    private static int accentIndex(int charValue)
    {
        int value=0;

        if (charValue==192|charValue==200|charValue==204|charValue==210|charValue==217|charValue==224|charValue==232|charValue==236|charValue==242|charValue==249)
            value=8*17; //`
        else if (charValue==193|charValue==201|charValue==205|charValue==211|charValue==218|charValue==221|charValue==225|charValue==233|charValue==237|charValue==243|charValue==250|charValue==253)
            value=8*17+1; //´
        else if (charValue==194|charValue==202|charValue==206|charValue==212|charValue==219|charValue==226|charValue==234|charValue==238|charValue==244|charValue==251)
            value=8*17+2; //^
        else if (charValue==199|charValue==231)
            value=8*17+3; //c
        else if (charValue==196|charValue==203|charValue==207|charValue==214|charValue==220|charValue==228|charValue==235|charValue==239|charValue==246|charValue==252|charValue==255)
            value=8*17+4; //..
        else if (charValue==197|charValue==229)
            value=8*17+5; //ring
        else if (charValue==195|charValue==209|charValue==213|charValue==227|charValue==241|charValue==245|charValue==234|charValue==238|charValue==244|charValue==251)
            value=8*17+6; //~

        return value;
    }

    //Draw text to screen
    private void drawText(String s, int x, int y, int align)
    {
    	// Align bits follow the Graphics anchors: 64 (BASELINE) lifts y by the width stored for
    	// glyph slot 111, 32 (BOTTOM) by one glyph height, 1 centres x, and 8 anchors the right
    	// edge.
    	short h = fontHeights[currentFont];
        int ww = 0;
        int len = s.length();
        int cp = 0;

        if ((align&64)!=0)
            y-= charWidths[currentFont][111];
        else if ((align&32)!=0)
            y-=h;

        if ((align&1)!=0)
            x-=stringWidth(s)>>1;


        // Each glyph changes the clip, so the caller's clip is saved here and restored at the end.
        pushClip();

        int i;

        // Right-anchored text is drawn from the last character backwards, moving x left by each
        // width before that glyph is drawn.
        if ((align&8)!=0)
        {
            for (i=len-1;i>=0;i--)
            {
            	cp = s.charAt(i);
            
            	if(cp > 128){
            		// accentIndex returns 0 for no accent, which becomes -32 after the shift and
            		// so skips the overlay; accent codes 136 to 142 become slots 104 to 110.
            		ww = accentIndex(cp);
            		ww-=32;

                    cp = toAscii(cp);
                    cp -= 32;
                    x-=charWidths[currentFont][cp];
                    if(ww>0) {
                        // The accent cell is clipped from half a height above the letter and is
                        // twice as tall, and the sheet is shifted up by h/2, so the mark sits
                        // above the letter.
                        graphics.setClip(x,y-(h>>1),charWidths[currentFont][ww],h<<1);
                        graphics.drawImage(fontImages[currentFont],x-charOffsets[currentFont][ww],y-(ww>>3)*h-(h>>1),20);
                    }
            	}else{
            		cp -= 32;
            		x-=charWidths[currentFont][cp];
            	}
                

                // Clip to one glyph cell and draw the whole sheet offset so that glyph lands at
                // x,y: row cp>>3 sits cp>>3 heights down, e.g. 'e' (cp 69) is in row 8, so the
                // sheet is drawn at y-8h. Anchor 20 is TOP|LEFT.
                graphics.setClip(x, y, charWidths[currentFont][cp], h);
                graphics.drawImage(fontImages[currentFont], x-charOffsets[currentFont][cp], y-(cp>>3)*h, 20);
            }
        }
        else
        {
            for (i=0;i<len;i++)
            {
            	cp = s.charAt(i);
            	if(cp > 128){
            		ww = accentIndex(cp);
            		ww-=32;
            		cp = toAscii(cp);
                    if(ww>0) {

                        graphics.setClip(x,y-(h>>1),charWidths[currentFont][ww],h<<1);
                        graphics.drawImage(fontImages[currentFont],x-charOffsets[currentFont][ww],y-(ww>>3)*h-(h>>1),20);
                    }
            	}
                cp -= 32;

                graphics.setClip(x, y, charWidths[currentFont][cp], h);
                graphics.drawImage(fontImages[currentFont], x-charOffsets[currentFont][cp], y-(cp>>3)*h, 20);
                // Only the base glyph's width advances x; the accent overlay takes no extra space.
                x+=charWidths[currentFont][cp];
            }
        }
        
        popClip();
    }

    /**
     * Tries the sizes 0, 8 and 16 (medium, small, large) and keeps the one whose height is closest
     * to ss without going over se, or 0 if none fits. For ss=12 and se=14 with heights 13, 11 and
     * 17: medium (off by 1) wins, small ties but does not beat it, and large is too tall.
     */
    private int findFontSize(int face, int style, int ss, int se)
    {
    	
        int c = 0, s = 0, d = 0, f = 1000, a = 0, b = 8;
        System.out.println("--------------------------------------------");
        System.out.println("Requested size:"+ss+"/"+se);
        for (int i = 0; i < 3; i++)
        {
            c = Font.getFont(face, style, a).getHeight();
            System.out.println("Testing size:"+c);

            if (abs(c-ss)<f&c<=se)
            {
                d = c;
                f=abs(c-ss);
                s = a;
            }
            a+=b;
        }

        System.out.println("Selected size:"+d);

        return s;
    }

    /**
     * Each line of "/fontlist" sets up the font slot equal to its line number, so the file may
     * hold at most seven lines. GFX lines name a bitmap font; SYS lines describe a device font.
     */
    public final void loadFonts()
    {
        String face = null, ext = null, options = null, token = null;
        String fontList[] = new String[7];
        int fn = 0, ss = 0, se = 0, i = 0, j = 0, fontStyle = 0, fontFace = 0 ;

        openFile("/fontlist");
        while(!eof)
        {
            fontList[fn]=readLine();
            // The final read that hits end of file returns an empty line with eof set, so it is
            // not counted.
            if(!eof) fn++;
        }

        closeFile();

        for(i=0;i<fn;i++)
        {
            token=fontList[i];
            face=token.substring(0,3);
            options=token.substring(4,token.length());

            if(face.equals("GFX"))
            {
                // The file name is the line with its first five characters and its last character
                // removed.
                ext=token.substring(5,token.length()-1);
                loadFont(i,ext);
            }
            else if(face.equals("SYS"))
            {
                j=1;
                options=token.substring(4,token.length());

                // The options are comma fields: field 1 is the wanted height, field 2 the largest
                // allowed height, and later fields are letters that set the face (S, M, P) or add
                // style bits (B, U, I).
                ss=parseInt(splitField(options, j++,','));
                se=parseInt(splitField(options, j++,','));

                token="X";

                fontFace=fontStyle=0;

                // The loop ends when splitField returns its empty-string result for a field past
                // the last one.
                while(token!="")
                {
                    token = splitField(options, j,',');
                    if(token.equals("S")) fontFace=Font.FACE_SYSTEM;
                    if(token.equals("M")) fontFace=Font.FACE_MONOSPACE;
                    if(token.equals("P")) fontFace=Font.FACE_PROPORTIONAL;
                    if(token.equals("B")) fontStyle|=Font.STYLE_BOLD;
                    if(token.equals("U")) fontStyle|=Font.STYLE_UNDERLINED;
                    if(token.equals("I")) fontStyle|=Font.STYLE_ITALIC;
                    j++;
                }

                if(fontStyle==0)
                    fontStyle=0;

                createFont(i,fontFace,fontStyle,findFontSize(fontFace,fontStyle,ss,se));
            }
        }    
           
    }


    private void createFont(int id, int face, int style, int size)
    {
        fonts[id] = Font.getFont(face,style,size);
        
        fontHeights[id] = (short)fonts[id].getHeight();
    }

    //Draw string to screen
    final public void drawString(String s, int x, int y, int align)
    {
        if ((align&2)!=0)
        {
            // Graphics.drawString does not accept VCENTER (2), so it is turned into TOP (16) with
            // y raised by half the font height; e.g. y=100 with height 14 draws from y 93.
            align = ((align&~2)|16);
            y-=halfHeight;
        }

        if (fonts[currentFont]==null)
            drawText(s,x,y,align);
        else
            graphics.drawString(s, x, y, align);
    }

    //Load image id into bob and file
    final public void loadImage(int id, String file)
    {
        // The old image is dropped and a collection requested before decoding, so both images
        // never need memory at once.
        images[id] = null;
        System.gc();
        images[id] = loadImageFile(file,0);
    }

    /**
     * Mode bit 1 sends the file through loadImageData, with buffer used as the palette.
     */
    final public void loadImageEncoded(int id, String file, byte buffer[], int mode)
    {
        images[id] = null;
        System.gc();
        images[id] = decodeImage(file,buffer,mode);
    }

    //Load image
    private Image loadImageFile(String file, int mode)
    {
        // Clearing bit 1 makes sure the palette path is never taken, so the file goes straight to
        // Image.createImage.
        return decodeImage(file,null,mode&~1);
    }

    private Image decodeImage(String file, byte buffer[], int mode)
    {
        Image img = null;

        try
        {
            if ((mode&1)!=0)
                img = loadImageData(file.toLowerCase(),buffer,mode);
            else
                img = Image.createImage(file.toLowerCase());

            System.out.println("LoadBob Successful: "+file);
        }
        catch (IOException e) //File not found
        {
            byte[] b = null;
            // An IOException from createImage means the path is not in the jar, so the packed
            // resource file is tried with the same name.
            if ((b = readResource(file))!=null)
            {
                try
                {
                    img = Image.createImage(b,0,b.length);
                    System.out.println("LoadBob Successful From Res: "+file);
                }
                catch (Exception e1)
                {
                    System.out.println("LoadBob Failed From Res: "+file);
                }
            }
            else
                System.out.println("LoadBob Failed: "+file);



        }
        return img;
    }

    //Get bob height
    final public int getImageHeight(int id)
    {
    	return images[id].getHeight();
    }

    final public int getImageWidth(int id)
    {
    	return images[id].getWidth();
    }

    //Draw bob frame to X,Y
    final public void drawImage(int id, int x, int y, int align)
    {
        // Without either of the bits 256 or 512 the align value is passed straight to
        // Graphics.drawImage; otherwise the whole image is treated as frame -1.
        if((align&768) == 0)
        {
            graphics.drawImage(images[id], x, y, align);
            return;
        }
        drawImageFrame(id, -1, x, y, align);
    }

    private void drawImageFrame(int id, int aa, int x, int y, int align)
    {
        int ox = 0, oy = 0, w = 0, h = 0;

        int offX = 0, offY = 0;

        int clipS = 0, clipT = 0, clipU = 0, clipV = 0;

        // aa -1 means the whole image with origin 0,0; any other value is a frame whose origin and
        // size come from the frame tables.
        if (aa==-1)
        {
            ox=0;
            oy=0;
            w=getImageWidth(id);
            h=getImageHeight(id);
        }
        else
        {
            aa+=imageGroupBase[id];
            ox=imageOriginX[aa];
            oy=imageOriginY[aa];
            w=imageWidths[aa];
            h=imageHeights[aa];
        }

        if ((align&1)!=0) //X centered
            x-=w>>1;
        else if ((align&8)!=0) //X right aligned
            x-=w;

        if ((align&2)!=0) //Y centered
            y-=h>>1;
        else if ((align&32)!=0) //Y bottom aligned
            y-=h;

        if ((align&768)!=0||(aa!=-1))
        {
            // Bit 1024 narrows the current clip instead of replacing it, and offX and offY record
            // how far the clip's left and top edges fall inside the frame, never below 0.
            if ((align&1024)!=0)
            {
                offX=this.graphics.getClipX()-x;
                offY=this.graphics.getClipY()-y;

                if (offX<0)
                    offX=0;
                if (offY<0)
                    offY=0;

                this.graphics.clipRect(x,y,w,h);
            }
            else
                this.graphics.setClip(x, y, w, h);
        }

        // With no mirror bit the sheet is drawn shifted by the frame origin so only the frame
        // shows, and the clip is left set to the frame rectangle.
        if ((align&768)==0)
        {
            this.graphics.drawImage(images[id], x-ox, y-oy, 20);
            return;
        }

        clipS = this.graphics.getClipX();
        clipT = this.graphics.getClipY();
        clipU = this.graphics.getClipWidth();
        clipV = this.graphics.getClipHeight();

        Image img = images[id];

        if ((align&256)!=0) //Tile X
        {
            int start = clipS;
            int end = start+clipU;
            // One 1-pixel column is drawn per step while the image moves 2 pixels right, so screen
            // column k shows frame column ox+w-1-offX-k. For w=4, ox=0 and offX=0, columns 3, 2,
            // 1, 0 are shown, which mirrors the frame left to right.
            x=x-ox-w+1+(offX<<1);
            y-=oy;

            for (int i=start;i<end;i++)
            {
                this.graphics.setClip(i, clipT, 1, clipV);
                this.graphics.drawImage(img, x, y, 20);
                x+=2;
            }

        }
        else if ((align&512)!=0) //Tile Y
        {
            int start = clipT;
            int end = start+clipV;

            x-=ox;
            // Same scheme as the horizontal case applied to rows, so the frame is mirrored top to
            // bottom.
            y=y-oy-h+1+(offY<<1);

            for (int i=start;i<end;i++)
            {
                this.graphics.setClip(clipS, i, clipU, 1);
                this.graphics.drawImage(img, x, y, 20);
                y+=2;
            }
       }

        // Restores the clip read just before the mirror loop, which is the frame rectangle.
        this.graphics.setClip(clipS, clipT, clipU, clipV);
    }

	//Read patch lump
    private byte[] readResource(String resource)
    {
        // Only the text after the last '/' is matched, and if names repeat the last one wins. The
        // data goes into the shared buffer field, so this must not run while a file opened by
        // openFile is being read.
        int file = -1;
        int fpos=0;

        //No resource
        if (resourceNames==null)
            return null;

        for (int j=0;j<resource.length();j++)
            if (resource.charAt(j)=='/')
                fpos=j+1;

        resource = resource.substring(fpos);

        for (int i=0; i<resourceNames.length; i++)
            if (resourceNames[i].equals(resource))
                file = i;

        if (file<0)
            return null;

        buffer  = new byte[resourceSizes[file]];
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        int offset =0, size = buffer.length;
        try
        {
            dis.skipBytes(resourceOffsets[file]);
            int j = 0;
            // Reads until one call returns exactly the bytes still missing; after an exception the
            // bytes read so far are returned.
            while ((j=dis.read(buffer,offset,size))!=size)
            {
                offset+=j;
                size-=j;
            }
            dis.close();
        }
        catch (Exception e)
        {
            try
            {
                dis.close();
            }
            catch (Exception e1)
            {
            }
        }
        return buffer;
    }

    private static int min(int v1, int v2)
    {
        return v1<v2?v1:v2;
    }

    /**
     * Sets five fixed points at indices 0, 22, 45, 68 and 90 (100, 92, 70, 37 and 0 percent of
     * bright) and fills between them linearly. For bright 128: 128, 117, 89, 47 and 0.
     */
    private void initGradient(int bright)
    {
        gradient[0] =100*bright/100;
        gradient[22]=92*bright/100;
        gradient[44+1]=70*bright/100;
        gradient[67+1]=37*bright/100;
        gradient[89+1]=0*bright/100;

        fillGradient(0,22);
        fillGradient(22,45);
        fillGradient(45,68);
        fillGradient(68,90);
    }

    private void fillGradient(int st, int en)
    {
        int cs = gradient[st];
        int ce = gradient[en];
        int dif = en-st;

        // Endpoints are left as they are; with integer division truncating toward zero,
        // gradient[11] = 128 + (-11*11)/22 = 123.
        for (int i=st+1;i<en;i++)
            gradient[i] = cs+((ce-cs)*(i-st))/dif;
    }

    private static int parseInt(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            // Any text that is not a number gives -1, the same as a literal "-1".
            return -1;
        }
    }

    private static int abs(int a)
    {
        if (a>0)
            return a;
        return -a;
    }

    private void initTimer()
    {
        System.currentTimeMillis();
    }

    /**
     * Reads the whole resource once only to count its bytes, then closes it; returns 0 when the
     * resource is missing, empty or fails to read. buffer is replaced as scratch space.
     */
    private int openStream(String file)
    {
        int count = -2, bytesRead = 0;
        buffer = null;
        stream = null;
        System.gc();
        buffer = new byte[bufferSize];
        stream = getClass().getResourceAsStream(file.toLowerCase());
        if(stream == null) return 0;

        try{
            while(count!=-1&count!=0) if((count = stream.read(buffer))!=-1) bytesRead+=count;
            stream.close();
        }catch(IOException ie){stream = null; return 0;}
        return bytesRead;
    }

    private boolean resourceExists(String file)
    {
        // buffer is reset here too, so calling this discards any buffered file data.
        buffer = null;
        stream = null;
        System.gc();
        buffer = new byte[bufferSize];
        stream = getClass().getResourceAsStream(file.toLowerCase());
        if (stream!=null)
        {
            try{stream.close();}catch(IOException ie){}
            return true;
        }

        return false;
    }


	/**
	 * Builds the standard CRC-32 table (reflected polynomial 0xEDB88320), the checksum PNG chunks
	 * carry.
	 */
	private void initCrcTable()
	{
		long c;
		int j,k;

		for (j=0; j < 256; j++)
		{
			c = j;
			for (k=0; k < 8; k++)
				c = (c&1L)!=0L ? 0xedb88320L ^ (c >> 1) : c >> 1;
				
			crcTable[j] = c;
		}
		crcReady = true;
	}

	private long updateCrc(long crc, byte buffer[], int start, int len)
	{
		int n;
		long c = crc;

		if (!crcReady)
			initCrcTable();

		// len is an end index, exclusive, not a count.
		for (n=start; n < len; n++)
			c = (crcTable[(int)((c ^ buffer[n]) & 0xff)]& 0xffffffff) ^ (c >> 8);


		return c;
	}

	private long computeCrc(byte buffer[], int offset, int end)
	{
		// Starting from all ones and inverting at the end gives the finished CRC-32 value.
		return updateCrc(0xffffffffL, buffer, offset, end) ^ 0xffffffffL;
	}

    // Loads a PNG and replaces the data of its PLTE chunk with the given palette, updating the chunk CRC.
    // Mode bit 2 reuses the previously loaded bytes; mode bit 8 copies the PNG's palette out into it instead.
    private Image loadImageData(String file, byte[] palette, int mode)
    {

        long crc = 0;
        int i = 0, j = 0;

        // A path not in the jar is taken from the packed file; a jar path is measured by
        // openStream, then read again into an array of exactly that size.
        if ((mode&2)==0)
        {
            if (!resourceExists(file))
            {
            	if((imageBytes=readResource(file))==null) return null;
            } 
            else 
            {
                i = openStream(file);

            	if(i == 0) return null;

                imageBytes = new byte[i];
                stream = getClass().getResourceAsStream(file);

                try
                {
                    for(j = 0; j < i; j+=stream.read(imageBytes,j,i-j));
                    stream.close();
                }
                catch (IOException e)
                {
                    return null;
                }
            }
        }

        int endOffset = imageBytes.length;
        int index = 0;
        int dataSize = 0;
        int pc = 0;


        // Find the PLTE chunk; its length precedes the type
        for (i=0;i<imageBytes.length&pc<4;i++)
        {
            // The two bytes before the current position are the low 16 bits of the chunk length,
            // read big-endian; when the scan meets the 'P' of the type, this is the palette
            // length, and dividing by 3 gives the entry count. For example, 0x03 0x00 gives 768/3
            // = 256 entries.
            if (i>1)
                dataSize=((imageBytes[i-1]&0xff)+((imageBytes[i-2]&0xff)<<8))/3;

            if (imageBytes[i]==0x50)
            {
                pc=1;
                i++;

                if (imageBytes[i]==0x4c)
                {
                    pc++;
                    i++;

                    if (imageBytes[i]==0x54)
                    {
                        pc++;
                        i++;

                        if (imageBytes[i]==0x45)
                        {
                            pc++;
                        }
                    }
                }
            }
        }

        // The scan stops one byte past 'E', so index is the first palette byte.
        index=i;

        // Copies no more than the PNG palette holds or the caller's array can take.
        int copySize= min(palette.length,dataSize*3);

        if ((mode&8)!=0)
        {
            for (i=0;i<copySize;i++)
                palette[i]=imageBytes[index+i];

            return null;
        }

        for (i=0;i<copySize;i++)
            imageBytes[index+i]=palette[i];

        // The chunk CRC covers the 4-byte type (index-4) and the data but not the length, and it
        // is written big-endian straight after the data.
        crc=computeCrc(imageBytes,index-4,index+dataSize*3);

        int crcPos=index+dataSize*3;
        imageBytes[crcPos+0]=(byte)((crc&0xff000000L)>>24);
        imageBytes[crcPos+1]=(byte)((crc&0x00ff0000L)>>16);
        imageBytes[crcPos+2]=(byte)((crc&0x0000ff00L)>>8);
        imageBytes[crcPos+3]=(byte)((crc&0x000000ffL));

        try
        {
            return Image.createImage(imageBytes,0,endOffset);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    //Open file
    private boolean openFile(String file)
    {
        // Each open resets the cursor and sets the encoding back to ISO-8859-1. openStream reads
        // the file once to set fileLength, so the stream is opened a second time here for the real
        // reads.
        eof=false;
        encoding="ISO-8859-1";

        bufferLimit=0;
        bufferPos=0;
        bufferBase=0;
        stream=null;

        fileLength=openStream(file.toLowerCase());

        if (fileLength==0)
            return false;

        // Stream
        stream=getClass().getResourceAsStream(file.toLowerCase());

        if (stream==null)
            return false;


        // Buffer
        buffer=null;
        buffer=new byte[bufferSize];

        if (stream==null)
            return false;

        return true;
    }

    //Close file
    private void closeFile()
    {
        try
        {
            stream.close();
            eof=false;
        }
        catch (IOException e)
        {
        }

        eof=false;
        // All cursor state is cleared, so the next openFile starts from scratch.
        buffer=null;
        bufferPos=0;
        bufferLimit=0;
        bufferBase=0;

        System.gc();
    }

    // Read byte from stream
    private int readByte()
    {
        int count=0;

        // Worked example with bufferSize 1024: the first read of 1024 bytes sets bufferLimit 1024
        // and bufferBase 1024, so position 1 maps to buffer[0]. A second read of 500 bytes sets
        // bufferLimit 1524 and bufferBase 2048, so position 1025 maps to buffer[0] again.
        bufferPos=bufferPos+1;
        if (bufferPos>bufferLimit)
        {
            try
            {
                count=stream.read(buffer);

                if (count==-1|count==0)
                    return -1;
            }
            catch (Exception e)
            {
                return 0;
            }
            bufferLimit=bufferLimit+count;
            bufferBase=bufferLimit-count+bufferSize;
        }

        // Returns the signed byte value, so bytes 128 to 255 come back negative; -1 means end of
        // stream and 0 means a read error.
        return buffer[bufferPos-bufferBase+bufferSize-1];
    }

    //Word wrap text given text, width and array
    final public String loadText(String file, String text[], int lines, int max, boolean callProgram)
    {
        // With line -1 no line ever matches, so the whole file is wrapped into text starting at
        // index lines, and "" is returned.
        return wrapText(file,-1,-1,text,lines,max,callProgram);
    }

    private String wrapText(String file, int line, int side, String text[], int lines, int max, boolean callProgram)
    {
        int line_count = lines;

        openFile(file);
        while(!eof)
        {
            String text_line = readLine();

            if(!eof)
            {
                // Lines wider than max pixels are split at word boundaries; each piece takes the
                // next text slot, so text must have room for every wrapped line.
                while(stringWidth(text_line)>max)
                {
                    text[line_count] = wordBreak(text_line,max);
                    text_line = text_line.substring(text[line_count].length(),text_line.length());
                    line_count++;
                }
                text[line_count]=text_line;

                if (callProgram)
                {
                    // Every tenth line index reports 10 to canvas.program.addProgress.
                    if (line_count%10==0)
                        canvas.program.addProgress(10);
                }

                // When the wanted line is reached, field side of that line (split on '#') is
                // returned at once.
                if (line==line_count)
                {
                     closeFile();
                     return splitField(text[line],side,'#');
                }

                line_count++;
            }
        }

        closeFile();
        return "";
    }

    //ReadLine
    private String readLine()
    {
        // Collects at most 2048 bytes up to CR, LF or end of stream. eof is set only when the end
        // arrives before any byte, so a last line without a newline is still returned.
        byte buf[] = new byte[2048];
        int count_byte = 0, ch=0;
        int i =-2;
        String sl = null;
    
        while(ch!='\n'&ch!='\r'&i!=-1&i!=0)
        {
            if((i=readByte())==-1|i==0) eof=count_byte==0; // the end came before any byte of a line
    
            ch= (char)((byte)i);
    
            if(ch!='\n'&ch!='\r'&i!=-1&i!=0)
            {
                buf[count_byte]=(byte)i;
                count_byte++;
            }
        }
    
        // For CR followed by something other than LF, bufferPos is stepped back so that byte is
        // read again.
        if(ch=='\r'&&readByte()!='\n') bufferPos--;
    
        try
        {
            // A line that starts with the UTF-8 byte-order mark switches this and later lines to
            // UTF-8, and the mark is dropped; openFile sets the encoding back.
            if((buf[0]==(byte)0xEF)&(buf[1]==(byte)0xBB)&(buf[2]==(byte)0xBF))
            {
                encoding="UTF8";
                sl=new String(buf,3,count_byte-3,encoding);
            }
            else if(encoding.equals("UTF8"))
                sl=new String(buf, 0, count_byte,"UTF8");//UTF8
            else
                sl=new String(buf, 0, count_byte);//No UTF8
        }catch(UnsupportedEncodingException uee)
        {
            sl=new String(buf, 0, count_byte);//No UTF8
        }
    
        return sl;
    }

    //Get a field from separated text
    private static String splitField(String text, int sectionNum, char c)
    {
        // Fields are numbered from 1, and -1 returns the whole text. The last character always
        // ends a field, and a field past the end gives "". For example ("12,14,B", 2, ',') returns
        // "14".
        int count = 0, len = 0, start_count = 0;

        if(sectionNum==-1)
            return text;

        for(len=0;len<text.length();len++)
        {
            if(text.charAt(len)==c|len==text.length()-1)
            {
                count++;

                if(sectionNum==count)
                {
                    if(len==text.length()-1)
                        return text.substring(start_count,len+1);
                    else
                        return text.substring(start_count,len);
                }
                start_count=len+1;
            }
        }
        return "";
    }

    /**
     * Break points are spaces, periods and the last character. The result runs up to and including
     * the last break whose preceding text fit, or is the first character alone if none fit. At 5
     * px per character and width 30, "aa bb cc" gives "aa bb ".
     */
    private String wordBreak(String text, int width)
    {
        int i = 0, spos = 0;
        char ch;

        for(i=0;i<text.length();i++)
        {
            ch = text.charAt(i);

            if(ch==' '|ch=='.'|i==text.length()-1)
            {
                if(stringWidth(text.substring(0,i))>width)
                    return text.substring(0,spos+1);
                else
                    spos=i;
            }
        }
        return text;
    }

    //String width
    final public int stringWidth(String text)
    {
        // Bitmap width is the sum of the folded glyph widths; accent marks add nothing, which
        // matches how drawText advances x.
        if (fonts[currentFont]==null)
        {
            int ww = 0, cp = 0;
            int len = text.length();

            for (int i=0;i<len;i++)
            {
                cp = toAscii(text.charAt(i))-32;
                ww+=charWidths[currentFont][cp];
            }
            return ww;
        }
        else
            return fonts[currentFont].stringWidth(text);


    }

    //Clipping
    private void pushClip()
    {
        clipXs[clipDepth] = graphics.getClipX();
        clipYs[clipDepth] = graphics.getClipY();
        clipWidths[clipDepth] = graphics.getClipWidth();
        clipHeights[clipDepth] = graphics.getClipHeight();
        clipDepth++;

        // Six slots are used as a ring: a seventh nested push overwrites the oldest slot, so
        // pushes and pops must stay balanced and shallow.
        if (clipDepth>5)
            clipDepth=0;
    }

    private void popClip()
    {
        clipDepth--;

        if (clipDepth<0)
            clipDepth=5;

        graphics.setClip(clipXs[clipDepth],clipYs[clipDepth],clipWidths[clipDepth],clipHeights[clipDepth]);
    }

    public final boolean recordStoreExists(String recordName)
    {
        // A failed open leaves recordStore as it was, so this answers correctly only while
        // recordStore is null beforehand.
        openRecordStore(recordName,false);
        boolean test = (recordStore!=null);
        closeRecordStore();
        return test;
    }

    public final void openRecordStoreWrite(String recordStn)
    {
        openRecordStore(recordStn,true);
    }

    public final void openRecordStore(String recordStn, boolean create)
    {
        try
        {
            // Exceptions are swallowed, so a failed open shows only through recordStore.
            recordStore = RecordStore.openRecordStore(recordStn,create);
        }
        catch (Exception e)
        {
        }
    }

    public final void addRecord(String recordData)
    {
        // Bytes use the platform default encoding, and a failed add is silently ignored.
        byte[] dataSend = recordData.getBytes();
        
        try
        {
            recordStore.addRecord(dataSend, 0, dataSend.length);
        }
        catch (Exception e)
        {
        }
    }

    public final String getRecord(int recordID)
    {
        String recordOut = "";
        byte[] dataRecieve = null;

        try
        {
            dataRecieve=recordStore.getRecord(recordID);
            // Builds the string with one char per stored byte; any failure, including a missing
            // store, returns the text "null".
            for (int i=0; i<dataRecieve.length; i++)
                recordOut+=(char)dataRecieve[i];

            return recordOut;
        }
        catch (Exception e)
        {
            return "null";
        }
    }

    public final void deleteRecordStore(String xName)
    {
        try
        {
            RecordStore.deleteRecordStore(xName);
            // recordStore is cleared only when the delete succeeds; the store is not closed here.
            recordStore = null;
        }
        catch (Exception e)
        {
        }
    }

    public final void closeRecordStore()
    {
        try
        {
            recordStore.closeRecordStore();
            // recordStore is cleared only after a successful close.
            recordStore = null;
        }
        catch (Exception e)
        {
        }
    }

}
