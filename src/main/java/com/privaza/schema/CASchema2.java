package com.privaza.schema;

public interface CASchema2 {

	/**
	 * Columns of view work_And_Composer
	 */
	public interface WorkWithComposer2 {
		public interface w {
			String ID = "_id";
			String TITLE = "w_title";
			String COMPOSER_ID = "w_composer_id";
			String PERIOD_ID = "w_period_id";
			String GENRE_ID = "w_genre_id";
			String PERFORMANCE_ID = "w_performance_id";
			String IS_LOADING = "w_is_loading";
			String ORD = "w_ord";
		}
		public interface c {
			String NAME = "c_name";
		}
	}

	/**
	 * Columns of view album_track_performance
	 */
	public interface AlbumTrackAndPerformance2 {
		public interface tr {
			String ID = "_id";
			String ALBUM_PERF_ID = "tr_album_perf_id";
			String DISK = "tr_disk";
			String TRACK = "tr_track";
			String DURATION = "tr_duration";
			String SUBTITLE = "tr_subtitle";
			String ORD = "tr_ord";
		}
		public interface c {
			String ID = "c__id";
			String ALBUM_ID = "c_album_id";
			String COMPOSER_ID = "c_composer_id";
			String COMPOSER_NAME = "c_composer_name";
			String WORK_ID = "c_work_id";
			String WORK_TITLE = "c_work_title";
			String DURATION = "c_duration";
			String PERFORMERS = "c_performers";
			String ORD = "c_ord";
		}
	}

	/**
	 * Columns of view lib_work_and_composer
	 */
	public interface LibraryWorkWithComposer2 {
		public interface w {
            String ID = "_id";
            String NAME = "w_name";
            String PARENT_ID = "w_parent_id";
            String COMPOSER_ID = "w_composer_id";
            String TYPE = "w_type";
            String ORD = "w_ord";
		}
		public interface c {
            String FIRST_NAME = "c_first_name";
            String LAST_NAME = "c_last_name";
            String IMAGE_URL = "c_image_url";
		}
	}

	/**
	 * Columns of view performers_performances
	 */
	public interface PerformersPerformances2 {
		public interface pp {
            String ID = "_id";
            String PERFORMER_ID = "pp_performer_id";
            String PERFORMANCE_ID = "pp_performance_id";
		}
		public interface performance {
            String ID = "performance__id";
            String ALBUM_ID = "performance_album_id";
            String RELEASE_DATE = "performance_release_date";
            String WORK_ID = "performance_work_id";
            String IMAGE_URL = "performance_image_url";
            String IS_LOADING = "performance_is_loading";
            String PERFORMER_1_NAME = "performance_perf_1_name";
            String PERFORMER_1_TYPE = "performance_perf_1_type";
            String PERFORMER_2_NAME = "performance_perf_2_name";
            String PERFORMER_2_TYPE = "performance_perf_2_type";
            String TRACKS = "performance_tracks";
            String DURATION = "performance_dur";
            String COMPOSER_ID = "performance_composer_id";
            String COMPOSER_NAME = "performance_composer_name";
            String WORK_TITLE = "performance_work_title";
            String ORD = "performance_ord";
		}
	}

	/**
	 * Columns of view performance_and_performers
	 */
	public interface PerformanceAndWork2 {
		public interface performance {
            String ID = "_id";
            String ALBUM_ID = "performance_album_id";
            String RELEASE_DATE = "performance_release_date";
            String WORK_ID = "performance_work_id";
            String IMAGE_URL = "performance_image_url";
            String IS_LOADING = "performance_is_loading";
            String PERFORMER_1_NAME = "performance_perf_1_name";
            String PERFORMER_1_TYPE = "performance_perf_1_type";
            String PERFORMER_2_NAME = "performance_perf_2_name";
            String PERFORMER_2_TYPE = "performance_perf_2_type";
            String TRACKS = "performance_tracks";
            String DURATION = "performance_dur";
            String COMPOSER_ID = "performance_composer_id";
            String COMPOSER_NAME = "performance_composer_name";
            String WORK_TITLE = "performance_work_title";
            String ORD = "performance_ord";
		}
		public interface work {
            String ID = "work__id";
            String NAME = "work_name";
		}
	}
}
