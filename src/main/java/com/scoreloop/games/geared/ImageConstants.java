/*
 * Names the image asset files the game loads, as interface fields, which Java makes public, static
 * and final. Each value is a plain file name passed to Common.loadBitmap or MenuItem, except one
 * prefix that callers complete with a number and an extension. Hud reads the background tile,
 * frame pieces, digit strips, padding images and HUD buttons from here.
 */
package com.scoreloop.games.geared;

public interface ImageConstants
{
	/**
	 * Hud tiles this image in a vertical column, stepping by the image's height.
	 */
	final static String background_tile                                 = "background_tile.png";
	final static String dialog_level_completed                          = "dialog_level_completed.png";
	final static String dialog_level_completed_left                     = "dialog_level_completed_left.png";
	final static String dialog_level_completed_numbers                  = "dialog_level_completed_numbers.png";
	final static String dialog_level_completed_right                    = "dialog_level_completed_right.png";
	final static String gear_gravity_arrow                              = "gear_gravity_arrow.png";
	final static String gear_ring                                       = "gear_ring.png";
	/**
	 * Hud puts this and hud_menu at the same right-aligned spot and shows one of them at a time.
	 */
	final static String hud_close                                       = "hud_close.png";
	/**
	 * Hud stacks the four frame pieces: top, then left and right beside each other, then bottom.
	 * Their summed heights decide how much room is left above the frame.
	 */
	final static String hud_frame_bottom                                = "hud_frame_bottom.png";
	final static String hud_frame_left                                  = "hud_frame_left.png";
	final static String hud_frame_right                                 = "hud_frame_right.png";
	final static String hud_frame_top                                   = "hud_frame_top.png";
	/**
	 * This prefix has no extension; Hud appends a gear index 0 to 4 and ".png", so gear 3 loads
	 * "hud_gear_3.png".
	 */
	final static String hud_gear_                                       = "hud_gear_";
	/**
	 * Hud splits this strip's width into eight equal cells and draws cell n for a gear count of n.
	 */
	final static String hud_gear_numbers                                = "hud_gear_numbers.png";
	/**
	 * Hud splits this strip into ten equal cells, one per decimal digit, for the level number and
	 * its tinted shadow.
	 */
	final static String hud_level_numbers                               = "hud_level_numbers.png";
	final static String hud_menu                                        = "hud_menu.png";
	/**
	 * Hud fills the room above the frame with this image, bottom-aligned.
	 */
	final static String hud_padding_top                                 = "hud_padding_top.png";
	/**
	 * Hud loads this fallback when hud_padding_top is missing or shorter than that room.
	 */
	final static String hud_padding_top_title                           = "hud_padding_top_title.png";
	/**
	 * Hud's reset button, placed after the five gears.
	 */
	final static String hud_reset                                       = "hud_reset.png";
	final static String menu_back_to_main                               = "menu_back_to_main.png";
	final static String menu_credits_bottom                             = "menu_credits_bottom.png";
	final static String menu_credits_credits                            = "menu_credits_credits.png";
	final static String menu_credits_text                               = "menu_credits_text.png";
	final static String menu_level_select_level_border_highlight        = "menu_level_select_level_border_highlight.png";
	final static String menu_level_select_level_items1                  = "menu_level_select_level_items1.png";
	final static String menu_level_select_level_items2                  = "menu_level_select_level_items2.png";
	final static String menu_level_select_levels                        = "menu_level_select_levels.png";
	final static String menu_level_select_levels_page1                  = "menu_level_select_levels_page1.png";
	final static String menu_level_select_levels_page2                  = "menu_level_select_levels_page2.png";
	final static String menu_main_credits                               = "menu_main_credits.png";
	final static String menu_main_friends                               = "menu_main_friends.png";
	final static String menu_main_level_select                          = "menu_main_level_select.png";
	final static String menu_main_settings                              = "menu_main_settings.png";
	final static String menu_main_statistics                            = "menu_main_statistics.png";
	final static String menu_main_title                                 = "menu_main_title.png";
	final static String menu_option_underline                           = "menu_option_underline.png";
	final static String menu_settings_dash                              = "menu_settings_dash.png";
	final static String menu_settings_double_tap                        = "menu_settings_double_tap.png";
	final static String menu_settings_offset                            = "menu_settings_offset.png";
	final static String menu_settings_offset_big                        = "menu_settings_offset_big.png";
	final static String menu_settings_offset_help                       = "menu_settings_offset_help.png";
	final static String menu_settings_offset_off                        = "menu_settings_offset_off.png";
	final static String menu_settings_offset_small                      = "menu_settings_offset_small.png";
	final static String menu_settings_reset_level_button                = "menu_settings_reset_level_button.png";
	final static String menu_settings_reset_levels                      = "menu_settings_reset_levels.png";
	final static String menu_settings_settings                          = "menu_settings_settings.png";
	final static String menu_settings_single_tap                        = "menu_settings_single_tap.png";
	final static String menu_settings_sound_fx                          = "menu_settings_sound_fx.png";
	final static String menu_settings_sound_off                         = "menu_settings_sound_off.png";
	final static String menu_settings_sound_on                          = "menu_settings_sound_on.png";
	final static String menu_statistics_levels_completed                = "menu_statistics_levels_completed.png";
	final static String menu_statistics_number_of_moves                 = "menu_statistics_number_of_moves.png";
	final static String menu_statistics_numbers                         = "menu_statistics_numbers.png";
	final static String menu_statistics_rank                            = "menu_statistics_rank.png";
	final static String menu_statistics_rank_0                          = "menu_statistics_rank_0.png";
	final static String menu_statistics_rank_1                          = "menu_statistics_rank_1.png";
	final static String menu_statistics_rank_2                          = "menu_statistics_rank_2.png";
	final static String menu_statistics_rank_3                          = "menu_statistics_rank_3.png";
	final static String menu_statistics_statistics                       = "menu_statistics_statistics.png";
	final static String menu_statistics_total_time_playing              = "menu_statistics_total_time_playing.png";
	final static String splash_bottom                                   = "splash_bottom.png";
}
