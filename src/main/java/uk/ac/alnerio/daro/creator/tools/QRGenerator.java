package uk.ac.alnerio.daro.creator.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import uk.ac.alnerio.daro.core.manifest.DAROItem;
import uk.ac.alnerio.daro.core.qr.QRCreator;
import uk.ac.alnerio.daro.creator.DAROXmlEditor;

public class QRGenerator extends JFrame {

	/**
	 * Grid from the last QRCreator call; null after a failed encode.
	 */
	private boolean[][] qrdata = null;
	private final JFileChooser fc = new JFileChooser();
	ImagePanel imagePane = null;
	JButton saveButton = null;
	JFrame parent;

	public QRGenerator(JFrame parent) {
		super();
		System.out.println("QRGenerator created");

		this.parent = parent;
		this.setLocationRelativeTo(parent);

		setSize(new Dimension(480,520));
		setPreferredSize(new Dimension(480,520));
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		// With null input the constructor draws nothing, so image stays null and paintComponent
		// shows the "<Enter URL>" prompt.
		imagePane = new ImagePanel(null);
		final JScrollPane jsp = new JScrollPane(imagePane);

		JPanel toolBar = new JPanel();
		toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
		Component hstrut1 = Box.createRigidArea(new Dimension(5,0));
		final JCheckBox box = new JCheckBox();
		JLabel label = new JLabel("Location/URL: ");
		label.setToolTipText("Location of Manifest on the web (used to create QRCode)");
		final JTextField input = new JTextField("");
		input.addActionListener(new ActionListener () {
			@Override
			public void actionPerformed(ActionEvent e) {
				update("http://"+input.getText(), box.isSelected());
			}
		});
		JLabel prefix = new JLabel("http://");
		prefix.setFont(input.getFont());
		toolBar.add(hstrut1);
		toolBar.add(label);
		toolBar.add(Box.createRigidArea(new Dimension(5,0)));
		toolBar.add(prefix);
		toolBar.add(input);
		Component hstrut2 = Box.createRigidArea(new Dimension(5,0));
		toolBar.add(hstrut2);

		// The icon is resolved relative to DAROXmlEditor's package, not this class's.
		this.saveButton = new JButton(new ImageIcon(DAROXmlEditor.class.getResource("icons/save.png")));
			saveButton.setText("Export");
			saveButton.setToolTipText("Export QR code to file");
			saveButton.setBorderPainted(false); 
			saveButton.setOpaque(false);
			saveButton.setContentAreaFilled(false); 
			saveButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fc.setApproveButtonText("Export");
					fc.setDialogTitle("Export QRCode");
					FileNameExtensionFilter filter = new FileNameExtensionFilter(
					        "Portable Network Graphics (*.png)", "png");
					fc.setFileFilter(filter);
					// The file name is used exactly as chosen; the filter only limits which files
					// the dialog lists.
					int returnVal = fc.showOpenDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();
						try {
							// Writes whatever image the panel holds, so the output reflects the
							// mode that was active at the last successful render.
							ImageIO.write(imagePane.image, "png", file);
						} catch (IOException e1) {
							JOptionPane.showMessageDialog(null, "Writing image file failed!");
						}
					}
					
				}
			});
			// Hover effect: the button stays flat and borderless until the pointer enters it, and
			// goes flat again when the pointer leaves.
			saveButton.addMouseListener(new MouseListener() {
			    public void mouseClicked(MouseEvent event) {}
			    public void mousePressed(MouseEvent event) {}
			    public void mouseReleased(MouseEvent event) {}
			    public void mouseEntered(MouseEvent event) {
				    saveButton.setBorderPainted(true); 
				    saveButton.setOpaque(true);
				    saveButton.setContentAreaFilled(true); 
			    }
			    public void mouseExited(MouseEvent event) {
				    saveButton.setBorderPainted(false); 
				    saveButton.setOpaque(false);
				    saveButton.setContentAreaFilled(false); 
			    }
			});
			saveButton.setMargin(new Insets(0,0,0,0));
		saveButton.setEnabled(false);
		toolBar.add(saveButton);
		toolBar.add(Box.createRigidArea(new Dimension(5,0)));
		
		JPanel footer = new JPanel();
		footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
		box.setSelected(false);
		box.setText("Image QR (experimental!)");
		box.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// already converted to image?
				if (saveButton.isEnabled()) {
					// Re-encodes the text now in the field, which may differ from the text last
					// confirmed with Enter.
					update("http://"+input.getText(), box.isSelected());
				}
			}
		});
		footer.add(box);
		footer.add(Box.createHorizontalGlue());

		contentPane.add(toolBar,BorderLayout.NORTH);
		contentPane.add(jsp,BorderLayout.CENTER);
		contentPane.add(footer,BorderLayout.SOUTH);
	}
	

	private void update(String text, boolean isImageQR) {
        DAROItem d = null;

		try {
        	long size = -1;
	        // Only the URL argument carries user input; the remaining arguments are fixed
	        // placeholder values.
	        d = new DAROItem("", "", "",
	        		DAROItem.ServerType.WEB, text, null, 1.0f,
	        		DAROItem.ItemType.POSTER, "", size, null, null, null);
	        // create can return null. ImagePanel.update ignores null input and keeps the previous
	        // image, so Export stays enabled only for a code that was drawn.
	        qrdata = QRCreator.create(d);
	        imagePane.update(qrdata, isImageQR);
	        saveButton.setEnabled(qrdata != null && imagePane.image != null);
	        revalidate();
	        repaint();
        } catch(Exception ex) {
        	// The failure is only printed; the panel and the Export button keep their previous
        	// state.
        	ex.printStackTrace();
        }
	}

	/**
	 * Holds the rendered image and paints it at the top-left corner. Its preferred size follows
	 * the image, so the enclosing scroll pane can scroll over large codes.
	 */
	private class ImagePanel extends JPanel {

		private BufferedImage image = null;
		
		public ImagePanel(byte[][] input) {		
			
			// default at startup
			try {
			// Each cell becomes one pixel: black for gray value 0, white otherwise. The background
			// is loaded from the classpath root, and any failure is swallowed, leaving image null.
			if (input != null) {
				int height = input.length;
				int width = 0;
				if (height > 0)
					width = input[0].length;			
				image = ImageIO.read(QRGenerator.class.getResourceAsStream("/qrbackground.png"));
				for (int y=0; y<height; y++) {
		            for (int x=0; x<width; x++) {
		            	int grayValue = input[y][x] & 0xff;
		            	// 0 == black, 255 == white
		            	image.setRGB(x,y,(grayValue == 0 ? 0 : 0xffffff));
		            }
		        }
			}
			} catch(Exception e) {}
		}

		/**
		 * Take old color (r,g,b), desaturate and adapt brightness to cover
		 * the full dynamic range of color. Separate output for inner part of cell
		 * which should always be colored.
		 * @param oldColor
		 * @param black
		 * @param coloredInnerPart
		 * @return
		 */
		public int newColor(int oldColor, boolean black, boolean coloredInnerPart) {
		
			// prepare color transition with colors from background image
			int[] argbimage = new int[4];
			// Unpacks the ARGB channels; alpha is read but not passed on, and HSBtoRGB returns an
			// opaque colour.
			argbimage[0] = (oldColor >> 24) & 0xff;
			argbimage[1] = (oldColor >> 16) & 0xff;
			argbimage[2] = (oldColor >> 8) & 0xff;
			argbimage[3] = oldColor & 0xff;

			float[] hsv = Color.RGBtoHSB(argbimage[1], argbimage[2], argbimage[3], null);
			
			// Dark modules keep their hue and saturation and only lose brightness. Inner parts are
			// capped at 0.25. Edges are capped at (b+0.25)/1.7, e.g. b=0.8 gives 1.05/1.7≈0.62,
			// while b=0.1 stays 0.1 because 0.1 < 0.35/1.7≈0.21.
			if (black) {
				if (coloredInnerPart)
					return(Color.HSBtoRGB(hsv[0], hsv[1], Math.min(hsv[2], 0.25f)));
				else
					return(Color.HSBtoRGB(hsv[0], hsv[1], Math.min(hsv[2], (hsv[2]+0.25f)/1.7f)));
			} else {
				// Light modules are pushed towards white. Inner parts get saturation ≤0.02 and
				// brightness ≥0.96. Edges get saturation ≤0.25 and brightness ≥(b+0.96)/2.2, e.g.
				// b=0.2 gives 1.16/2.2≈0.53.
				if (coloredInnerPart)
					return(Color.HSBtoRGB(hsv[0], Math.min(hsv[1], 0.02f), Math.max(hsv[2], 0.96f)));
				else
					return(Color.HSBtoRGB(hsv[0], Math.min(hsv[1], 0.25f), Math.max(hsv[2], (hsv[2]+0.96f)/2.2f)));
			}
		}

		public void update(boolean[][] input, boolean imageMode) {
			
			try {
			// Null input is ignored and the previous image is kept. Width is taken from row 0, and
			// an empty grid gives width 0.
			if (input != null) {
				int height = input.length;
				int width = 0;
				if (height > 0)
					width = input[0].length;

				if (imageMode) {
					// Unlike the constructor, this name has no leading slash, so it resolves
					// inside this class's package.
					image = ImageIO.read(QRGenerator.class.getResourceAsStream("qrbackground.png"));
					// Pixels per quarter module, in integer division. For example, a
					// 1000-pixel-high background with 21 modules gives 4000/460 = 8, so each
					// module spans 32 pixels. It is 0 when the picture is shorter than
					// 5*(height+2) pixels, and then nothing is drawn.
					int ratio = image.getHeight() *4 / ((height+2)*4*5);
					// With the numbers above: 1000 - 8*23*4 - 100 = 164, the top-left pixel of
					// module (0,0). The border ring starts one module (32 pixels) further out. The
					// same offset is used on both axes.
					int offset = image.getHeight() - ratio*(height+2)*4 - image.getHeight()/10;
					// The range -1..height includes the one-module border ring around the code.
					for (int y=-1; y<=height; y++) {
			            for (int x=-1; x<=width; x++) {
			            	int rgb;
			            	
			            	// finder patterns (top-left, top-right, bottom-left) and the
			            	// alignment pattern near the bottom-right corner are drawn in full contrast
			            	if ((x>=8 && x<width-8 || y>=8)		// top-left and top-right corner
			            			&& (x>=8 || y<height-8)		// bottom-left corner
			            			&& (x>=height-4 || x<height-9 || y>=height-4 || y<height-9)) {		// alignment pattern
				            	// True branch: ordinary modules and the border cells outside the
				            	// pattern zones. Only the middle half of each dark or light module
				            	// gets strong contrast, and its outer ring gets the softer edge
				            	// colour.
				            	if (x == -1 || x == width || y == -1 || y == height) {
				            		// whole frame and quiet zone remain white
					            	for (int ix=0; ix<4*ratio; ix++) {
					            		for (int iy=0; iy<4*ratio; iy++) {
						            		rgb = image.getRGB(offset + 4*ratio*x + ix, offset + 4*ratio*y + iy);
						            		image.setRGB(offset + 4*ratio*x + ix, offset + 4*ratio*y + iy, newColor(rgb, false, false));
					            		}
					            	}
				            	} else {
					            	for (int ix=0; ix<4*ratio; ix++) {
					            		for (int iy=0; iy<4*ratio; iy++) {
						            		rgb = image.getRGB(offset + 4*ratio*x + ix, offset + 4*ratio*y + iy);
						            		image.setRGB(offset + 4*ratio*x + ix, offset + 4*ratio*y + iy, newColor(rgb, input[y][x], (ix>=ratio && ix<3*ratio && iy>=ratio && iy<3*ratio)));
				            			}
					            	}
				            	}
		            		} else {
				            	// Pattern zones are the 8×8 finder corners (7 modules plus
				            	// separator) and the 5×5 block from height-9 to height-5. The
				            	// whole cell is drawn in full contrast there, and border cells in
				            	// these zones count as light.
				            	for (int ix=0; ix<4*ratio; ix++) {
				            		for (int iy=0; iy<4*ratio; iy++) {
				            			rgb = image.getRGB(offset + 4*ratio*x + ix, offset + 4*ratio*y + iy);
				            			image.setRGB(offset + 4*ratio*x + ix, offset + 4*ratio*y + iy, newColor(rgb,
				            					(x != -1 && x != width && y != -1 && y != height ? input[y][x] : false), true));
				            		}
				            	}		            			
		            		}
			            }
	        		}
				} else {
					// Plain mode: a gray image with 20 pixels per module plus a one-module white
					// border. For example, 21 modules give 460×460 pixels.
					int ratio = 20;
					image = new BufferedImage(ratio*(width + 2), ratio*(height + 2), BufferedImage.TYPE_BYTE_GRAY);
					// Top border row.
					for (int x=0; x<width+2; x++) {
						for (int ix=0; ix<ratio; ix++) {
							for (int iy=0; iy<ratio; iy++) {
								image.setRGB(ratio*x + ix, iy, Color.white.getRGB());
							}
						}
					}
					// Each code row gets a white left cell, the modules shifted by one, and a
					// white right cell.
					for (int y=1; y<height+1; y++) {
						for (int ix=0; ix<ratio; ix++) {
							for (int iy=0; iy<ratio; iy++) {
								image.setRGB(ix, ratio*y + iy, Color.white.getRGB());
							}
						}
						for (int x=1; x<width+1; x++) {
							for (int ix=0; ix<ratio; ix++) {
								for (int iy=0; iy<ratio; iy++) {
		            				image.setRGB(ratio*x+ix, ratio*y+iy, (input[y-1][x-1] ? Color.black.getRGB() : Color.white.getRGB()));
								}
							}
		            	}
						for (int ix=0; ix<ratio; ix++) {
							for (int iy=0; iy<ratio; iy++) {
								image.setRGB(ratio*(width+1) + ix, ratio*y + iy, Color.white.getRGB());
							}
						}
					}
					// Bottom border row.
					for (int x=0; x<width+2; x++) {
						for (int ix=0; ix<ratio; ix++) {
							for (int iy=0; iy<ratio; iy++) {
								image.setRGB(ratio*x + ix, ratio*(height + 1) + iy, Color.white.getRGB());
							}
						}
					}
				}

	            // preferred size is set based on image
				setPreferredSize(new Dimension(image.getWidth(),image.getHeight()));
	                
	            revalidate();
				repaint();
			}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
		}

		@Override 
		protected void paintComponent(Graphics g) {
			super.paintComponent( g );
			
			// When there is no image, the prompt starts at the centre of the parent component (the
			// scroll viewport).
			if (image != null)
				g.drawImage(image,0,0,null);
			else
				g.drawString("<Enter URL>", this.getParent().getWidth()/2, this.getParent().getHeight()/2);
		}
	}
}
