/*
 * Shows a two-sided card picture in a dialog, with the sides flipping in 3D on a tap. setImage
 * decodes one image that holds both sides, one above the other. It cuts out a top and a bottom
 * region, turns each a quarter turn, rounds their corners and puts them into the face and back
 * image views. A tap on either holder calls flipCard, which runs a FlipAnimation on the root
 * layout. That animation hides one holder and shows the other at its midpoint, so the holders'
 * visibility is the only record of which side is showing.
 */
package com.lornetra.talriLia.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lornetra.talriLia.TalriliaAccountListener;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.my.IdCardDataItem;

import java.util.Map;

import org.apache.http.client.CookieStore;

public class RotatingAnimation extends AlertDialog implements TalriliaAccountListener { 
    

	/**
	 * Kept from the constructor and used only to look up the error message string.
	 */
	Context mContext = null;
	
    View rootLayout=null;
    View cardFaceHolder=null;
    View cardBackHolder=null;
    ImageView cardFace=null;
    ImageView cardBack=null;
 
    /**
     * Views are looked up here, so flipCard and setImage only work once the dialog has been
     * created, for example after show(); before that the view fields are still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rotatinganimation);
         
        rootLayout = findViewById(R.id.main_activity_root);
        cardFaceHolder = findViewById(R.id.main_activity_card_face_holder);
        cardBackHolder = findViewById(R.id.main_activity_card_back_holder);
        cardFace = (ImageView) findViewById(R.id.main_activity_card_face);
        cardBack = (ImageView) findViewById(R.id.main_activity_card_back);
 
        // Set up click listener for 3D rotations
        cardFaceHolder.setOnClickListener(mClickListener);
        cardBackHolder.setOnClickListener(mClickListener);
 
    }

    public RotatingAnimation(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Shared by both holders, so a tap on whichever side is visible flips the card.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            flipCard();
        }
    };
 
    /**
     * Flips the card between its face and back side.
     */
    final void flipCard() {
        // Built fresh on each tap because reverse() changes this instance's views and direction
        // for good.
        FlipAnimation flipAnimation = new FlipAnimation(cardFaceHolder, cardBackHolder);

        // A GONE face holder means the back is showing, so the flip must run the other way and
        // hand visibility back to the face.
        if (cardFaceHolder.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        // Animating the root rather than a holder turns both sides around the same centre.
        rootLayout.startAnimation(flipAnimation);
    }

    /**
     * Decodes cat's image bytes, crops both card sides from the result and shows them; on any
     * failure it shows a short error toast and leaves the image views unchanged.
     */
    public void setImage(IdCardDataItem cat) {
        Bitmap loadedbm = null;
        int counter=0;
        // Retry decoding with an increasing sample size until it fits in memory
        while (loadedbm == null && counter < 10) {
            // Requests a collection before each attempt to free memory held by the failed one.
            System.gc();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size doubles each pass: 1, 2, 4, up to 512 on the tenth; with 4 the
                // decoded bitmap has a quarter of the width and height.
                options.inSampleSize = (int) Math.pow(2, counter);
                loadedbm = BitmapFactory.decodeByteArray(cat.getBinaryImage(), 0, cat.getBinaryImage().length, options);
            } catch (Error e) {
                e.printStackTrace();
            }
            counter++;
        }
        
        // Reached when all ten attempts returned null or threw.
        if(loadedbm == null) {
            Toast.makeText(this.getContext(), mContext.getString(R.string.error_loading_insurance_card), Toast.LENGTH_SHORT).show();
        } else {
            try {
                int height = loadedbm.getHeight();
                int width = loadedbm.getWidth();
                
                // All crop bounds are fractions of the decoded size, so they hold whatever sample
                // size was used; the back crop begins just past mid-height and each crop is a
                // little under half the height tall.
                float front_top_x = 0.009259259f * width;
                float front_top_y = 0.004379562f * height;
                float back_top_x = front_top_x;
                float back_top_y = 0.5043796f * height;
                float image_height = 0.48832116f * height;
                float image_width = 0.9685185f * width;

                float corner_radius = 0.019444445f * width;
                
                Matrix matrix = new Matrix();
                // The quarter turn swaps each crop's width and height in the resulting bitmaps.
                matrix.postRotate(90); 
    
                Bitmap front_image = Bitmap.createBitmap(loadedbm, (int)front_top_x, (int)front_top_y,(int)image_width,(int)image_height,matrix,true);
                Bitmap back_image = Bitmap.createBitmap(loadedbm, (int)back_top_x, (int)back_top_y,(int)image_width,(int)image_height,matrix,true);
                
                // Both crops are separate bitmaps by now, so the full decode can be released.
                loadedbm.recycle();
                
                front_image = getRoundedCornerBitmap(front_image, (int) corner_radius);
                back_image = getRoundedCornerBitmap(back_image, (int) corner_radius);
                
                cardFace.setImageBitmap(front_image);
                cardBack.setImageBitmap(back_image);
            } catch (Error e) {
                // Creating the crops or the rounded copies can also run out of memory; this
                // reports it the same way as a failed decode.
                Toast.makeText(this.getContext(), mContext.getString(R.string.error_loading_insurance_card), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Returns a new ARGB_8888 bitmap of the same size whose corners, with a radius of pixels, are
     * transparent; the input bitmap is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xffffffff;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Starts fully transparent so the area outside the rounded rectangle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the white rounded rectangle was drawn, clipping
        // the picture to that shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    @Override
    public void onAccountLogin(TalriliaUser user,
            Map<String, String> msgs, CookieStore cookies) {
        
    }

    @Override
    public void onAccountLogin(TalriliaUser user,
            Map<String, String> msgs, CookieStore cookies, String password) {
        
    }

    @Override
    public void onAccountCreated(TalriliaUser user,
            Map<String, String> msgs, CookieStore cookies) {
        
    }

    @Override
    public void onAccountLogout(TalriliaUser user) {
        
    }

	@Override
	public void onPasswordResetRequestCompleted() {
		
	}
}
