import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a horizontal strip image by clipping. An optional alternative strip with its
 * own frame tables can be drawn instead.
 */
public final class Sprite {

    /**
     * Reads in this order: width, height, main frame tables, alt flag, main image size, alt tables
     * and size if present, main image bytes, then alt image bytes. Any exception is caught and
     * logged with loadStep, so fields read after the failure keep their defaults.
     */
    public Sprite(InputStream fis) {
        int loadStep = 0;
        int altImageSize = 0;
        // readFully waits for every byte, where one read may hand back fewer than asked.
        DataInputStream in = new DataInputStream(fis);
        try {
            int low = 0;
            int high = 0;
            cols = (short) fis.read();    //Ширина спрайта в пикселях

            rows = (short) fis.read();    //Высота

            //Количество фреймов для основного изображения
            frameCount = fis.read();
            frameOriginX = new short[frameCount];
            frameW = new short[frameCount];
            frameH = new short[frameCount];
            frameOffsetX = new byte[frameCount];
            frameOffsetY = new byte[frameCount];
            // loadStep tags how far loading got; the catch block prints it.
            loadStep = 1;
            int j = 0;
            do {  //массив originX в общем числе frameCount элементов по два байта на значение
                low = fis.read();                 //для каждого фрейма
                high = fis.read();
                // 16-bit values are stored low byte first: bytes 0x34, 0x12 give 0x1234.
                frameOriginX[j] = (short) ((high << 8) + low);
                j++;
            } while (j < frameCount);
            // Offsets are signed bytes, so each frame can sit -128..127 pixels from x/y.
            in.readFully(frameOffsetX); //массив offsetX
            in.readFully(frameOffsetY); //массив offsetY

            j = 0;
            do {
                frameW[j] = (short) fis.read();
                j++;
            } while (j < frameCount);

            j = 0;
            do {
                frameH[j] = (short) fis.read();
                j++;
            } while (j < frameCount);
            //Загрузка массива шаблона для альтернативного изображения если есть 
            loadStep = 2;
            hasAlt = (fis.read() != 0);

            int imageSize = 0;
            low = fis.read();
            high = fis.read();
            // The short cast limits the image to 32767 bytes. Larger sizes turn negative and the
            // array allocation below throws.
            imageSize = (short) ((high << 8) + low);

            // The alternative header comes before the main image bytes in the stream, so it must
            // be read here and not after imageData.
            if (hasAlt) {
                altFrameCount = fis.read();
                altOriginX = new short[altFrameCount];
                altW = new short[altFrameCount];
                altH = new short[altFrameCount];
                altOffsetX = new byte[altFrameCount];
                altOffsetY = new byte[altFrameCount];
                j = 0;
                do {  //массив originX
                    low = fis.read();                 //для каждого фрейма
                    high = fis.read();
                    altOriginX[j] = (short) ((high << 8) + low);
                    j++;
                } while (j < altFrameCount);
                in.readFully(altOffsetX); //массив offsetX
                in.readFully(altOffsetY); //массив offsetY

                j = 0;
                do {
                    altW[j] = (short) fis.read();
                    j++;
                } while (j < altFrameCount);

                j = 0;
                do {
                    altH[j] = (short) fis.read();
                    j++;
                } while (j < altFrameCount);


                low = fis.read();
                high = fis.read();
                altImageSize = (short) ((high << 8) + low);
            }

            //Загрузка массива данных основного изображения спрайта
            loadStep = imageSize;
            imageData = new byte[imageSize];
            in.readFully(imageData);
            // The bytes must hold an image format that Image.createImage can decode.
            image = Image.createImage(imageData, 0, imageSize);


            loadStep = 33;
            System.gc();
            if (hasAlt) {
                altImageData = new byte[altImageSize];
                in.readFully(altImageData);
                altImage = Image.createImage(altImageData, 0, altImageSize);
                System.gc();
            }
            loadStep = 4;
            System.gc();
            //Инициализация переменных координат и текущего фрейма
            y = x = frame = 0;
        } catch (Exception ex) {
            System.out.println("Sprite not load: " + ex + " " + loadStep);
        }
    }

    public final void setPosition(int sx, int sy) {
        x = sx;
        y = sy;
    }

    /**
     * frame must be a valid index into the tables of whichever strip is chosen.
     */
    public final void draw() {

        int clipX = 0;
        int clipY = 0;
        // The alternative strip is used only when hasAlt is true and altFrameCount has been set to
        // a nonzero value.
        if (altFrameCount != 0 && hasAlt) {
            clipX = x + altOffsetX[frame];
            clipY = y + altOffsetY[frame];
            // clipRect intersects with the current clip, so the clip must be full on entry. The
            // strip is shifted left by the frame's originX so that frame's column lands at clipX:
            // originX 48 and clipX 10 draw the strip at x -38.
            ThievesDenCanvas.graphics.clipRect(clipX, clipY, altW[frame],
                    altH[frame]);
            ThievesDenCanvas.graphics.drawImage(altImage, clipX
                    - altOriginX[frame], clipY, Graphics.LEFT | Graphics.TOP);

        } else {
            clipX = x + frameOffsetX[frame];
            clipY = y + frameOffsetY[frame];
            ThievesDenCanvas.graphics.clipRect(clipX, clipY, frameW[frame],
                    frameH[frame]);
            ThievesDenCanvas.graphics.drawImage(image, clipX
                    - frameOriginX[frame], clipY, Graphics.LEFT | Graphics.TOP);

        }

        // Restores the full 176x208 clip so later drawing on the shared Graphics is not cut to
        // this frame.
        ThievesDenCanvas.graphics.setClip(0, 0, 176, 208);

    }
    //Основное изображение
    private Image image;
    //Альтернативное изображение
    private Image altImage;
    //Флаг наличия альтернативного изображения
    public boolean hasAlt = false;
    //Текущий фрейм
    public int frame;
    //Количество фреймов основнго изображения
    public int frameCount;
    //Количество фреймов аьтернативного изображения
    public int altFrameCount;
    //Ширина спрайта основного изображения
    short cols;
    //Высота спрайта основного изображения
    short rows;
    //Текущие координаты спрайта
    public int x, y;
    //Шаблоны для основного изображения
    //Массив для хранения X позиций происхождения фрейма в основном изображении 
    public short frameOriginX[];
    //Массив для хранения X смещения для каждого фрейма
    public byte frameOffsetX[];
    //Массив для хранения Y смещения для каждого фрейма         
    public byte frameOffsetY[];
    //Массив для хранения ширины кадра для каждого фрейма
    public short frameW[];
    //Массив для хранения высоты кадра для каждого фрейма
    public short frameH[];
    //Шаблоны для альтернативного изображения
    //Массив для хранения X позиций происхождения фрейма в альтернативном изображении 
    public short altOriginX[];
    //Массив для хранения X смещения для каждого фрейма
    public byte altOffsetX[];
    //Массив для хранения Y смещения для каждого фрейма        
    public byte altOffsetY[];
    //Массив для хранения ширины кадра для каждого фрейма
    public short altW[];
    //Массив для хранения высоты кадра для каждого фрейма
    public short altH[];



    public byte[] imageData;
    public byte[] altImageData;
}
