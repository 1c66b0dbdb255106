package app.news.feed

typealias AdsController = AdManager
typealias ProgressRunnable = ProgressUpdater
typealias SleepCountDownTimer = SleepTimer
