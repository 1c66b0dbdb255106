package app.rss.feed

typealias Article = app.rss.model.Article
