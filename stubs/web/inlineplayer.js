/*
 * Stand-in for the page script scripts/inlineplayer.js (the SoundManager 2 "inline player" that
 * the lesson pages load after scripts/soundmanager2.min.js; see Helpers.changedHeaderHtml). It is a
 * small replacement written for this project, not that script. The build copies it into
 * assets/scripts/.
 *
 * It plays the page's links to sound files: every <a href="....mp3"> (also .wav .ogg .m4a .aac;
 * Helpers.readAudioUrl has already pointed the href at the local copy or the CDN). A tap plays the
 * sound through soundManager, a second tap pauses it and a third resumes; starting one link stops
 * the others. The link carries the class "sm2_playing" or "sm2_paused" meanwhile. Without
 * soundManager it falls back to an HTML5 Audio element.
 */
(function () {
    var SOUND = /\.(mp3|wav|ogg|m4a|aac)(\?.*)?$/i;
    var links = [];
    var current = null;
    var smReady = false;

    function hasClass(el, c) {
        return (' ' + el.className + ' ').indexOf(' ' + c + ' ') >= 0;
    }

    function setState(link, state) {
        link.className = (' ' + link.className + ' ')
            .replace(/ sm2_playing /g, ' ').replace(/ sm2_paused /g, ' ')
            .replace(/^\s+|\s+$/g, '');
        if (state) link.className += (link.className ? ' ' : '') + state;
    }

    function Player(link, index) {
        this.link = link;
        this.id = 'inlineSound' + index;
        this.sound = null;
        this.audio = null;
    }

    Player.prototype.start = function () {
        var self = this;
        var url = this.link.href;
        if (smReady && window.soundManager) {
            if (!this.sound) {
                this.sound = window.soundManager.createSound({
                    id: this.id,
                    url: url,
                    onfinish: function () { self.ended(); },
                    onstop: function () { setState(self.link, null); }
                });
            }
            this.sound.play();
        } else {
            if (!this.audio) {
                this.audio = new Audio(url);
                this.audio.addEventListener('ended', function () { self.ended(); });
            }
            this.audio.currentTime = 0;
            this.audio.play();
        }
        setState(this.link, 'sm2_playing');
    };

    Player.prototype.pause = function () {
        if (this.sound) this.sound.pause();
        if (this.audio) this.audio.pause();
        setState(this.link, 'sm2_paused');
    };

    Player.prototype.resume = function () {
        if (this.sound) this.sound.resume();
        if (this.audio) this.audio.play();
        setState(this.link, 'sm2_playing');
    };

    Player.prototype.stop = function () {
        if (this.sound) this.sound.stop();
        if (this.audio) {
            this.audio.pause();
            this.audio.currentTime = 0;
        }
        setState(this.link, null);
    };

    Player.prototype.ended = function () {
        setState(this.link, null);
        if (current === this) current = null;
    };

    function onTap(player) {
        return function (event) {
            if (event && event.preventDefault) event.preventDefault();
            if (current === player) {
                if (hasClass(player.link, 'sm2_playing')) player.pause();
                else if (hasClass(player.link, 'sm2_paused')) player.resume();
                else player.start();
                return false;
            }
            if (current) current.stop();
            current = player;
            player.start();
            return false;
        };
    }

    function init() {
        var anchors = document.getElementsByTagName('a');
        for (var i = 0; i < anchors.length; i++) {
            var href = anchors[i].getAttribute('href');
            if (!href || !SOUND.test(href)) continue;
            var player = new Player(anchors[i], links.length);
            links.push(player);
            anchors[i].onclick = onTap(player);
        }
    }

    if (window.soundManager) {
        window.soundManager.setup({
            preferFlash: false,
            useHTML5Audio: true,
            debugMode: false,
            onready: function () { smReady = true; },
            ontimeout: function () { smReady = false; }
        });
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', init);
    } else {
        init();
    }
})();
