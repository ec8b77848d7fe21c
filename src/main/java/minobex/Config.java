package minobex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Stroke;
import java.io.File;

/**
 * Global settings held in public static fields. Most are set only by init, so until it runs they
 * hold Java defaults (zero, null, false).
 */
public class Config {

  /* Spacing, geometry constants */
  public static int distanceBetweenWindowEdgeAndOuterRadius; 
  public static int optionWedgeThickness; 
  public static int categoryWedgeThickness;
  public static int distanceBetweenCategoryAndOptionWedge;
  public static int minimumRadiusForQueryPool;
  public static int maximumRadiusForQueryPool;
  public static int totalNumberOfRadii;



  /* Color constants */
  public static Color darkTextColor;
  public static Color lightTextColor;
  public static Color dropShadowColor;
  public static Color backgroundColor;
  public static Color circleBackgroundColor;
  public static Color cardBorderColor;
  public static Color disabledColor;

  // for distributing colors among categories
  private static int numCategoryColors;
  public static Color[] categoryColors;
  
  // used in the DataBrowser
  public static int db_distanceBetweenOuterRadiusAndLabel;
  public static Color db_homeTeachingArrowColor;
  
  // used in Workbench
  public static int wb_distanceBetweenCards;
  public static Color wb_selectedTeamBorderColor;
  
  public static boolean antialias;

  public static boolean db_animate;
  public static Color db_ringBorderColor;



  /* Font constants */
  public static String fontFamilyName;
  public static Font regularFont;
  public static int regularFontSize;
  
  public static Font snapshotFont;
  public static int snapshotFontSize;
  
  public static int smallFontSize;
  public static Font smallFont;

  public static Stroke regularLine;
  public static Stroke thickLine;
  public static Stroke thinLine;

  /* object animation constants */
  public static int db_millisecondsBetweenWedgeAnimationFrames;

  /* Shaded color for fillings */
  public static Color shadedColor;
  
  
  /* Card and extended Team properties */
  
  public static int thumbnailWidth;
  public static int thumbnailHeight;
  public static Color thumbnailTitleBarColor;
  public static int thumbnailTitleBarHeight;
  
  public static boolean showRawScores;
  public static boolean showPercentages;
  
  public static final Dimension MIN_CARD_SIZE = new Dimension(100,30);
  
  /* Camera constants */
  // regular screen size
  public static final int DEFAULT_WINDOW_WIDTH = 900;
  public static final int DEFAULT_WINDOW_HEIGHT = 800;

  /**
   * FISHEYE_RADIUS_SQUARED below follows from this value: 100*100 = 10000.
   */
  public static final int FISHEYE_RADIUS = 100;
  /** Needed to avoid recalculations for other methods.*/
  public static final int FISHEYE_RADIUS_SQUARED = FISHEYE_RADIUS*FISHEYE_RADIUS;
  
  /** Metadata file to use; can be overridden on the command line with -m. */
  public static String metadataFile;


  /**
   * Sets all of the constants that don't rely on existing data
   */
  public static void init(String[] args) {
    antialias = true;

    db_animate = true;

    distanceBetweenWindowEdgeAndOuterRadius = 40;

    optionWedgeThickness = 100;
    distanceBetweenCategoryAndOptionWedge = 5;
    categoryWedgeThickness = 30;

    // radial range of the query pool
    minimumRadiusForQueryPool = 100;
    // The query pool spans radii 100 to 150.
    maximumRadiusForQueryPool = 50 + minimumRadiusForQueryPool;
    
    totalNumberOfRadii = 4;

    db_millisecondsBetweenWedgeAnimationFrames = 0;

    darkTextColor = Color.BLACK;
    lightTextColor = Color.GRAY;

    shadedColor = Color.LIGHT_GRAY;
    dropShadowColor = new Color(64,64,64,120);

    disabledColor = new Color(230,230,230);

    backgroundColor = new Color(248,248,248);
    circleBackgroundColor = new Color(244,239,227);
    db_distanceBetweenOuterRadiusAndLabel = 5;

    wb_distanceBetweenCards = 3;
    cardBorderColor = new Color(28,47,72);
    wb_selectedTeamBorderColor = Color.RED;

    db_homeTeachingArrowColor = new Color(85,103,116);
    db_ringBorderColor = new Color(211,78,78);


    /* define 12 category-dial slice background colors from Set3
       (pastel) ColorBrewer scheme) */
    numCategoryColors = 12;
    // The array length comes from numCategoryColors, and all 12 indices are filled below. A
    // different count needs matching entries, or the lookup can return null.
    categoryColors = new Color[numCategoryColors];
    
    /* thumbnail width and height */
    thumbnailWidth = 100;
    thumbnailHeight = 100;
    thumbnailTitleBarHeight = 21;
    thumbnailTitleBarColor = Color.BLUE;
    
    showRawScores = false;
    showPercentages = true;

    // pastels (Set3)
    categoryColors[0]  = new Color(141,211,199);
    categoryColors[1]  = new Color(255,255,179);
    categoryColors[2]  = new Color(190,186,218);
    categoryColors[3]  = new Color(251,128,114);
    categoryColors[4]  = new Color(128,177,211);
    categoryColors[5]  = new Color(253,180,98);
    categoryColors[6]  = new Color(179,222,105);
    categoryColors[7]  = new Color(252,205,229);
    categoryColors[8]  = new Color(217,217,217);
    categoryColors[9]  = new Color(188,128,189);
    categoryColors[10] = new Color(204,235,197);
    categoryColors[11]  = new Color(255,237,111);

    fontFamilyName = "Arial";
    regularFontSize = 20;
    // Each size is set before its Font is built. Changing a size field later does not change a
    // Font that already exists.
    regularFont = new Font(fontFamilyName,Font.BOLD, regularFontSize);

    snapshotFontSize = 14;
    snapshotFont = new Font(fontFamilyName,Font.BOLD, snapshotFontSize);

    smallFontSize = 14;
    smallFont = new Font(fontFamilyName,Font.PLAIN, smallFontSize);


    regularLine = new BasicStroke(2.0f);
    thickLine = new BasicStroke(2.0f);
    thinLine = new BasicStroke(1.0f);


    // options for the metadata file to use on startup
    metadataFile = "metadata.txt";
    // -m takes the next argument as the metadata file. A trailing -m with no value is ignored, and
    // when -m repeats, the last existing file wins.
    for (int i=0; i<args.length; i++) {
      if (args[i].equals("-m") && i+1 < args.length) {
        String altMetaDataFile = args[i+1];
        File file = new File(altMetaDataFile);
        // A path that does not exist is ignored silently and the default is kept.
        if (file.exists()) {
          metadataFile = altMetaDataFile;
        }
        // Skip the value even when it was rejected, so it is never read as a flag.
        i++;
      }
    }
  }

  /**
   * Based on some wedge's category, return a default color for it
   * that all objects associated with it default to
   */
  public static Color getDefaultCategoryColor(Category category) {
    // IDs are taken as 1-based and wrap every 12: ID 1 gives index 0, 12 gives 11 and 13 gives 0
    // again. An ID of 0 or less gives a negative index and throws ArrayIndexOutOfBoundsException.
    // init must run first, or the count is zero and the lookup throws.
    return categoryColors[(category.getID()-1)%numCategoryColors];
  }

  
  /**
   * Return the border color for an entity; currently the card border
   * color for every entity.
   */
  public static Color getBorderColorForEntity(Entity entity) {
  	return Config.cardBorderColor;
  }
  
}
