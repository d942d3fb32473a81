package ca.ualberta.proteus.util.domainImage;

import ca.ualberta.proteus.program.transsec.test.TransSecTest;
import ca.ualberta.proteus.util.io.SeqSeeDB;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.Sequence;

/**
 * Class which takes aligned sequences and creates an image displaying all of the sequences. Alignment is handled
 * by GappedSequence of BioJava
 * 
 * @see org.biojava.bio.seq.GappedSequence GappedSequence class (BioJava)
 */
public class ConservedDomainImageGenerator {
	private List<GappedSequence> alignedSequences;

	/**
	 * Creates a new ConservedDomainImageGenerator.
	 * @param alignedSequences The alignedSequences to generate an image of
	 */
	public ConservedDomainImageGenerator(List<GappedSequence> alignedSequences) {
		// Checked only when assertions are enabled; otherwise a null list fails later in
		// createImage.
		assert (alignedSequences != null) : "Aligned sequences are null";
		
		this.alignedSequences = alignedSequences;
	}
	
	public static void main(String[] args) {
		SeqSeeDB db = SeqSeeDB.getInstance();
		try {
			Sequence sequence = db.getSequence(0);
			List<GappedSequence> homologousSequences = TransSecTest.getHomologousSequences(sequence);
			ConservedDomainImageGenerator generator = new ConservedDomainImageGenerator(homologousSequences);
			try {
				// The PNG is named after the first database sequence. The stream is closed
				// afterwards.
				FileOutputStream out = new FileOutputStream(sequence.getName()+".png");
				try {
					generator.createImage(out, 800);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (GappedSequence s : homologousSequences) {
				System.out.println(s);
			}
		} catch (BioException e) {
			e.printStackTrace();
		}
	}

	static final int LINE_WIDTH = 7;

	/**
	 * Creates an image of the given aligned sequences.
	 * @param outputStream The stream to write the image to, formatted as a PNG
	 * @param width The width, in pixels, of the image (should be enough to contain the listed start and end positions)
	 */
	public void createImage(OutputStream outputStream, int width) {
		assert (alignedSequences != null) : "Aligned sequences are null";

		// Reserves 17 pixels per row, one row for the query bar plus one per sequence; for
		// example, 3 sequences give 4 * 17 = 68 pixels.
		int height = (alignedSequences.size() + 1) * 17;
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics2D g2d = bufferedImage.createGraphics();

		int[] starts = new int[alignedSequences.size()];
		int[] ends = new int[alignedSequences.size()];

		for (int i = 0; i < alignedSequences.size(); i++) {
			GappedSequence sequence = alignedSequences.get(i);
			starts[i] = sequence.firstNonGap();
			ends[i] = sequence.lastNonGap();
		}

		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, width, height);

		Font font = new Font("Arial", Font.PLAIN, 9);
		g2d.setFont(font);

		FontMetrics fontMetrics = g2d.getFontMetrics();
		int ascent = fontMetrics.getAscent();

		String queryLabel = "QUERY";

		// The left label margin is the width of "1WWWW" in the 9-point font, and every bar starts
		// at this x.
		int offset = fontMetrics.stringWidth("1" + "WWWW");
		int vertSpacing = ascent + LINE_WIDTH;

		g2d.setColor(Color.BLUE);
		g2d.drawString("QUERY", 0, ascent);

		// The query bar runs from the margin to the right edge, one line thick, starting at y = 1.
		g2d.fillRect(offset, 1, width, LINE_WIDTH);

		// With no sequences only the query row is drawn, and get(0) is never reached.
		if (alignedSequences.size() != 0) {
			GappedSequence sequence = alignedSequences.get(0);
			int length = sequence.length();
			//divide by length

			for (int i = 0; i < alignedSequences.size(); i++) {
				// Maps alignment columns to pixels using the first sequence's length; for example,
				// width 800, offset 40 and length 380 give 2.0 pixels per column, so column 100
				// lands at x = 240.
				double lengthUnit = (double) (width - offset) / (double) (length);
				int start = (int) ((double) starts[i] * lengthUnit);
				int end = (int) ((double) ends[i] * lengthUnit);

				sequence = alignedSequences.get(i);

				g2d.setColor(Color.GREEN);
				g2d.fillRect(offset + start, vertSpacing * (i + 1), end - start, LINE_WIDTH);
				g2d.setColor(Color.BLACK);

				// Text baselines sit half a row below each bar's top edge.
				g2d.drawString(sequence.getName(), 0, (int) (vertSpacing * (i + 1.5)));
				g2d.drawString(String.valueOf(starts[i]), offset + start, (int) (vertSpacing * (i + 1.5)));

				String endStr = String.valueOf(ends[i]);
				int endOffset = fontMetrics.stringWidth(endStr);
				// Right-aligns the end label so it finishes at the bar's right end.
				g2d.drawString(endStr, offset + end - endOffset, (int) (vertSpacing * (i + 1.5)));
			}
		}

		try {
			// A write failure is only printed, and the caller gets no exception.
			ImageIO.write(bufferedImage, "png", outputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		g2d.dispose();
	}
}
