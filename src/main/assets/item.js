// Called by ItemDetailFragment's VideoWebViewClient when the page is shown in landscape.
function landscape() {
    document.body.className += " landscape";
}
